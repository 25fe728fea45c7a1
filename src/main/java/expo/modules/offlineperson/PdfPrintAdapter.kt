/*
 * Hands a prepared sheet plan to the Android print framework and reports the outcome through a
 * suspended coroutine. onLayout accepts only a matching page size. onWrite then writes on a worker
 * thread: the whole prebuilt PDF, or just the chosen pages rebuilt from the JPEGs. At every stage,
 * module.active(id) turning false counts as a cancel. onFinish runs last: it removes the job
 * entry, deletes the lease and resumes the caller with a status.
 */
package expo.modules.offlineperson

import android.app.Activity
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import java.io.File
import java.io.FileOutputStream
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellableContinuation

class PdfPrintAdapter(
  private val module: SheetOutputModule,
  private val id: String,
  private val plan: SheetOutputModule.Plan,
  private val activity: Activity,
  private val pdf: File,
  private val jpegs: List<File>,
  private val lease: File,
  private val continuation: CancellableContinuation<Map<String, Any>>
) : PrintDocumentAdapter() {
  override fun onLayout(old: PrintAttributes?, new: PrintAttributes, signal: CancellationSignal, cb: LayoutResultCallback, meta: Bundle?) {
    if (signal.isCanceled || !module.active(id)) return cb.onLayoutCancelled()
    val media = new.mediaSize
    // Treats plan sizes as points at 72 per inch and converts them to mils, e.g. a width of 612
    // gives 612 / 72 * 1000 = 8500.
    val expectedWidth = (plan.width / 72.0 * 1000).toInt()
    val expectedHeight = (plan.height / 72.0 * 1000).toInt()
    // The printer must use the plan's page size (within 6 mils); pages are never rescaled.
    val sameSize = media != null && kotlin.math.abs(media.widthMils - expectedWidth) <= 6 && kotlin.math.abs(media.heightMils - expectedHeight) <= 6
    if (!sameSize) return cb.onLayoutFailed("Choose the same paper size and orientation as PhotoSetu. No resizing is performed.")
    // Passing true marks the layout as changed, so the framework goes on to call onWrite for
    // plan.pages.size pages.
    cb.onLayoutFinished(PrintDocumentInfo.Builder("PhotoSetu.pdf").setContentType(PrintDocumentInfo.CONTENT_TYPE_PHOTO).setPageCount(plan.pages.size).build(), true)
  }

  override fun onWrite(ranges: Array<out PageRange>, destination: ParcelFileDescriptor, signal: CancellationSignal, cb: WriteResultCallback) {
    // The file work runs off the main thread, and each callback is posted back to the UI thread.
    kotlin.concurrent.thread {
      try {
        // Keeps each page index that falls inside any inclusive range, e.g. ranges 0..1 and 4..4
        // over six pages give [0, 1, 4].
        val selected = plan.pages.indices.filter { page -> ranges.any { page <= it.end && it.start <= page } }.toIntArray()
        require(selected.isNotEmpty()) { "No print pages requested" }
        FileOutputStream(destination.fileDescriptor).buffered().use { out ->
          if (selected.size == plan.pages.size) pdf.inputStream().buffered().use { input ->
            val buffer = ByteArray(32 * 1024)
            while (true) {
              // Checked between 32 KiB chunks; the thrown error jumps to the catch, which reports
              // a cancel.
              if (!module.active(id) || signal.isCanceled) error("Print cancelled")
              val n = input.read(buffer)
              if (n < 0) break
              out.write(buffer, 0, n)
            }
          } else SheetPdfWriter.write(jpegs.toTypedArray(), out, plan.widths, plan.heights, plan.width, plan.height, plan.pages, selected, { module.active(id) && !signal.isCanceled })
        }
        // Cancellation is checked again after writing, so a late cancel is not reported as
        // finished.
        activity.runOnUiThread {
          if (signal.isCanceled || !module.active(id)) cb.onWriteCancelled()
          else cb.onWriteFinished(selected.map { PageRange(it, it) }.toTypedArray())
        }
      } catch (error: Throwable) {
        // A failure that follows a cancel is reported as cancelled rather than failed.
        activity.runOnUiThread { if (signal.isCanceled || !module.active(id)) cb.onWriteCancelled() else cb.onWriteFailed("Could not prepare print data: ${error.message}") }
      }
    }
  }

  override fun onFinish() {
    val job = module.printJobs.remove(id)
    // Cancelled takes precedence over failed; if neither applies, the user simply closed the
    // dialog.
    val status = if (!module.active(id) || job?.isCancelled == true) "cancelled" else if (job?.isFailed == true) "failed" else "print-dialog-closed"
    lease.deleteRecursively()
    // The isActive guard keeps a second resume from happening; count is always 0 for printing.
    if (continuation.isActive) continuation.resume(mapOf("status" to status, "count" to 0))
  }
}
