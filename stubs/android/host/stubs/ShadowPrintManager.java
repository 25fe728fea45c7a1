/*
 * Stand-in for the phone's print spooler, as a Robolectric shadow of PrintManager.print: the
 * printed PDF goes into the folder that the host names. Each job is driven on the main looper
 * through onStart, onLayout with the given attributes, onWrite of all pages into "<name>-N.pdf"
 * and onFinish, one step per callback; its state is readable and cancellable through the
 * PrintJob that print returns, and getPrintJobs lists the running application's jobs.
 */
package host.stubs;

import android.app.Application;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentInfo;
import android.print.PrintJob;
import android.print.PrintJobId;
import android.print.PrintJobInfo;
import android.print.PrintManager;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(PrintManager.class)
public class ShadowPrintManager {
  /** The folder that receives what is printed. */
  public static File folder;
  // The spooler is shared by every context; a new application (a new test) starts it empty.
  private static final List<Spool> spools = new ArrayList<>();
  private static Application owner;
  @RealObject private PrintManager manager;

  private static List<Spool> spools() {
    if (owner != RuntimeEnvironment.getApplication()) {
      spools.clear();
      owner = RuntimeEnvironment.getApplication();
    }
    return spools;
  }

  @Implementation
  protected PrintJob print(String name, PrintDocumentAdapter adapter, PrintAttributes attributes) {
    if (folder == null) throw new IllegalStateException("No folder receives the print");
    File file = new File(folder, name + "-1.pdf");
    for (int index = 2; file.exists(); index++) file = new File(folder, name + "-" + index + ".pdf");
    PrintJobInfo info = new PrintJobInfo();
    info.setId(new PrintJobId());
    info.setLabel(name);
    info.setAttributes(attributes);
    info.setState(PrintJobInfo.STATE_QUEUED);
    Spool spool = new Spool(info, adapter, file);
    spools().add(spool);
    new Handler(Looper.getMainLooper()).post(spool::layout);
    return job(info);
  }

  private PrintJob job(PrintJobInfo info) {
    return ReflectionHelpers.callConstructor(PrintJob.class, ClassParameter.from(PrintJobInfo.class, info), ClassParameter.from(PrintManager.class, manager));
  }

  @Implementation
  protected List<PrintJob> getPrintJobs() {
    List<PrintJob> jobs = new ArrayList<>();
    for (Spool spool : spools()) jobs.add(job(spool.info));
    return jobs;
  }

  @Implementation
  protected PrintJobInfo getPrintJobInfo(PrintJobId id) {
    Spool spool = spool(id);
    return spool == null ? null : spool.info;
  }

  @Implementation
  protected void cancelPrintJob(PrintJobId id) {
    // The adapter sees the signal and answers with cancelled; a job between steps ends at the next.
    Spool spool = spool(id);
    if (spool != null) spool.signal.cancel();
  }

  private static Spool spool(PrintJobId id) {
    for (Spool spool : spools()) if (spool.info.getId().equals(id)) return spool;
    return null;
  }

  /** One job in the spooler: each adapter callback starts the next step. */
  private static class Spool {
    final PrintJobInfo info;
    final PrintDocumentAdapter adapter;
    final File file;
    final CancellationSignal signal = new CancellationSignal();
    ParcelFileDescriptor destination;

    Spool(PrintJobInfo info, PrintDocumentAdapter adapter, File file) {
      this.info = info;
      this.adapter = adapter;
      this.file = file;
    }

    void layout() {
      adapter.onStart();
      if (signal.isCanceled()) { finish(PrintJobInfo.STATE_CANCELED); return; }
      adapter.onLayout(null, info.getAttributes(), signal, new PrintDocumentAdapter.LayoutResultCallback() {
        @Override public void onLayoutFinished(PrintDocumentInfo document, boolean changed) { write(); }
        @Override public void onLayoutFailed(CharSequence error) { finish(PrintJobInfo.STATE_FAILED); }
        @Override public void onLayoutCancelled() { finish(PrintJobInfo.STATE_CANCELED); }
      }, new Bundle());
    }

    void write() {
      if (signal.isCanceled()) { finish(PrintJobInfo.STATE_CANCELED); return; }
      try {
        destination = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
      } catch (IOException error) {
        finish(PrintJobInfo.STATE_FAILED);
        return;
      }
      info.setState(PrintJobInfo.STATE_STARTED);
      adapter.onWrite(new PageRange[] {PageRange.ALL_PAGES}, destination, signal, new PrintDocumentAdapter.WriteResultCallback() {
        @Override public void onWriteFinished(PageRange[] pages) { finish(PrintJobInfo.STATE_COMPLETED); }
        @Override public void onWriteFailed(CharSequence error) { finish(PrintJobInfo.STATE_FAILED); }
        @Override public void onWriteCancelled() { finish(PrintJobInfo.STATE_CANCELED); }
      });
    }

    void finish(int state) {
      try {
        if (destination != null) destination.close();
      } catch (IOException error) {
        state = PrintJobInfo.STATE_FAILED;
      }
      // Only a completed job leaves a file.
      if (state != PrintJobInfo.STATE_COMPLETED) file.delete();
      info.setState(state);
      adapter.onFinish();
    }
  }
}
