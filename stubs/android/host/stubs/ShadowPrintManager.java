/*
 * Stand-in for the phone's print spooler, as a Robolectric shadow of PrintManager.print: the
 * printed PDF goes into the folder that the host names.
 */
package host.stubs;

import android.print.PrintManager;
import java.io.File;
import org.robolectric.annotation.Implements;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  /** The folder that receives what is printed. */
  public static File folder;
}
