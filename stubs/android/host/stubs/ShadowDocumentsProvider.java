/*
 * Stand-in for the platform's path from ContentResolver.query to a documents provider, as a
 * Robolectric shadow: Robolectric hands a plain query straight to the provider's selection form,
 * which DocumentsProvider refuses, where the phone passes it on as a query Bundle. This sends it
 * on the way the phone does, so DocumentStorage answers it.
 */
package host.stubs;

import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(DocumentsProvider.class)
public class ShadowDocumentsProvider {
  @RealObject private DocumentsProvider real;

  @Implementation
  protected Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
    return real.query(uri, projection, (Bundle) null, null);
  }
}
