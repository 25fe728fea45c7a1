/*
 * Exports generated photo sheets from a private cache folder to storage the user picks, or to the
 * Android print service, and exposes these steps to JavaScript through the module definition.
 * Every call carries an operation id: the cancel function adds it to a shared set, and active or
 * checkActive are consulted between copy chunks, PDF pages and before printing starts, so work can
 * stop early. A save first opens a system picker through pick, which parks its continuation in
 * pending until OnActivityResult or cancel resumes it under the module lock; saveDocuments then
 * runs on the IO dispatcher. Printing copies the PDF and photos into a per-id lease folder handed
 * to PdfPrintAdapter, and the job is kept in printJobs so it can be cancelled.
 */
package expo.modules.offlineperson

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.print.PrintAttributes
import android.print.PrintManager
import android.provider.DocumentsContract
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.File
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class SheetOutputModule : Module() {
  /**
   * Set only by OnDestroy; after that, active is false for every id.
   */
  @Volatile private var destroyed = false
  /**
   * The single open picker request; createsDocument marks a CREATE_DOCUMENT picker, so a late OK
   * result after cancel can have its new document deleted.
   */
  data class Pending(val id: String, val code: Int, val createsDocument: Boolean, val continuation: CancellableContinuation<Uri?>)
  /**
   * Page size in points, the top-level image size, rectangles per page, and one width and height
   * per source image indexed by a rectangle's image index.
   */
  data class Plan(val width: Double, val height: Double, val imageWidth: Int, val imageHeight: Int, val pages: List<List<SheetPdfWriter.Rect>>, val widths: IntArray, val heights: IntArray)
  /**
   * At most one picker is open at a time, and pick refuses to start while this is set.
   */
  @Volatile private var pending: Pending? = null
  /**
   * Ids stay here until release removes them, so an id reused before release still counts as
   * cancelled.
   */
  private val cancelled = java.util.concurrent.ConcurrentHashMap.newKeySet<String>()
  /**
   * Keyed by operation id so that cancel and OnDestroy can reach a running job.
   */
  internal val printJobs = java.util.concurrent.ConcurrentHashMap<String, android.print.PrintJob>()
  private val requests = java.util.concurrent.atomic.AtomicInteger(22000)
  /**
   * Request codes of create-document pickers cancelled before their result arrived;
   * OnActivityResult consumes a code at most once.
   */
  private val abandonedDocuments = java.util.concurrent.ConcurrentHashMap.newKeySet<Int>()

  /**
   * Canonicalising resolves .. and symlinks before the prefix check, so a path like
   * photosetu-exports/../x is rejected. Appending the separator stops a sibling such as
   * photosetu-exports2 from matching, and the root folder itself fails isFile.
   */
  private fun cacheFile(uri: String): File {
    val parsed = Uri.parse(uri)
    require(parsed.scheme == "file") { "Local export file required" }
    val canonical = File(requireNotNull(parsed.path)).canonicalFile
    val root = File(context.cacheDir, "photosetu-exports").canonicalFile
    require(canonical.path.startsWith(root.path + File.separator) && canonical.isFile) { "Generated export file unavailable" }
    return canonical
  }

  /**
   * A name like PhotoSetu-a1.pdf passes; dots, slashes and spaces are not allowed in the part
   * before the extension.
   */
  private fun safeName(name: String) = require(Regex("PhotoSetu-[A-Za-z0-9-]{1,90}\\.(pdf|jpg)").matches(name)) { "Invalid export filename" }
  internal fun active(id: String) = !destroyed && !cancelled.contains(id)
  /**
   * The id format is checked first because ids end up in file and folder names. A bad id throws
   * IllegalArgumentException, a cancelled one IllegalStateException.
   */
  internal fun checkActive(id: String) { require(Regex("[A-Za-z0-9-]{1,80}").matches(id)); check(active(id)) { "Operation cancelled" } }

  /**
   * Accepts either an images array with a width and height per source, or a single imageWidth and
   * imageHeight pair. A rectangle defaults to image index 0 without cut lines.
   */
  private fun plan(json: String): Plan {
    require(json.length <= 2_000_000) { "Export plan too large" }
    val root = JSONObject(json)
    val images = root.optJSONArray("images")
    val widths = if (images == null) intArrayOf(root.getInt("imageWidth")) else IntArray(images.length()) { images.getJSONObject(it).getInt("width") }
    val heights = if (images == null) intArrayOf(root.getInt("imageHeight")) else IntArray(images.length()) { images.getJSONObject(it).getInt("height") }
    // With an images array of 3 entries, every rectangle's imageIndex must then be 0, 1 or 2.
    if (widths.size !in 1..50 || widths.indices.any { widths[it] <= 0 || heights[it] <= 0 }) throw IllegalArgumentException("Invalid customer images")
    val pageArray = root.getJSONArray("pages")
    require(pageArray.length() in 1..100)
    var total = 0
    val pages = (0 until pageArray.length()).map { pageIndex ->
      val photos = pageArray.getJSONArray(pageIndex)
      // The running total counts rectangles across all pages, checked as each page is read.
      total += photos.length(); require(total <= 5_000)
      (0 until photos.length()).map { index ->
        val item = photos.getJSONObject(index)
        val source = item.optInt("imageIndex", 0)
        require(source in widths.indices)
        SheetPdfWriter.Rect(item.getDouble("x"), item.getDouble("y"), item.getDouble("width"), item.getDouble("height"), source, item.optBoolean("cutLines", false))
      }
    }
    // The top-level imageWidth and imageHeight are read here even when an images array is given,
    // so getInt throws if they are absent.
    return Plan(root.getDouble("widthPoints"), root.getDouble("heightPoints"), root.getInt("imageWidth"), root.getInt("imageHeight"), pages, widths, heights)
  }

  /**
   * Every source image is protected before writing. The writer is handed the active check, so it
   * can stop once the id is cancelled.
   */
  private fun writePdf(images: List<File>, output: File, plan: Plan, id: String, selection: IntArray? = null) {
    images.forEach { NativeOutputWatermark.protect(context, it) }
    java.io.BufferedOutputStream(java.io.FileOutputStream(output), 8192).use { out -> SheetPdfWriter.write(images.toTypedArray(), out, plan.widths, plan.heights, plan.width, plan.height, plan.pages, selection) { active(id) } }
    if (NativeLicense(context).watermark()) NativeOutputWatermark.remember(output)
  }

  /**
   * Runs on the main thread because starting and finishing the picker activity must happen there.
   * It yields null when the user backs out or cancel is called.
   */
  private suspend fun pick(intent: Intent, id: String): Uri? = withContext(Dispatchers.Main) {
    checkActive(id); check(pending == null) { "A save picker is already open" }
    val activity = appContext.currentActivity ?: throw IllegalArgumentException("Open PhotoSetu before saving")
    suspendCancellableCoroutine { cont ->
      // Request codes stay between 22000 and 31999
      val request = requests.incrementAndGet() % 10_000 + 22_000
      // Pending is set before the activity starts, so a fast result always finds its request.
      pending = Pending(id, request, intent.action == Intent.ACTION_CREATE_DOCUMENT, cont)
      // Clears pending only if it still belongs to this request, then closes the picker.
      cont.invokeOnCancellation {
        if (pending?.code == request) pending = null
        activity.runOnUiThread { activity.finishActivity(request) }
      }
      // If the launch throws, pending is cleared so that a later save can open a picker.
      try { activity.startActivityForResult(intent, request) } catch (error: Exception) { pending = null; cont.resumeWithException(error) }
    }
  }

  /**
   * A PDF is one file saved through CREATE_DOCUMENT under names[0]; JPEGs, up to 100 of them, go
   * into a picked folder. JPEGs are protected here, while a PDF must already have been protected
   * when it was created.
   */
  internal suspend fun save(uris: List<String>, names: List<String>, pdf: Boolean, id: String): Map<String, Any> {
    checkActive(id)
    require(uris.isNotEmpty() && uris.size == names.size && uris.size <= 100 && (!pdf || uris.size == 1))
    names.forEach { safeName(it) }
    val files = uris.map { cacheFile(it) }
    if (!pdf) files.forEach { NativeOutputWatermark.protect(context, it) }
    if (pdf) files.forEach { NativeOutputWatermark.requireProtected(context, it) }
    val intent = Intent(if (pdf) Intent.ACTION_CREATE_DOCUMENT else Intent.ACTION_OPEN_DOCUMENT_TREE)
    intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true)
    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_GRANT_WRITE_URI_PERMISSION)
    if (pdf) {
      intent.addCategory(Intent.CATEGORY_OPENABLE)
      intent.type = "application/pdf"
      intent.putExtra(Intent.EXTRA_TITLE, names[0])
    }
    // Backing out or cancelling gives status cancelled with a count of 0 and writes nothing.
    val uri = pick(intent, id) ?: return mapOf("status" to "cancelled", "count" to 0)
    return withContext(Dispatchers.IO) { saveDocuments(pdf, uri, id, files, names) }
  }

  internal suspend fun printPdf(pdfUri: String, imageUri: String, json: String, id: String): Map<String, Any> {
    checkActive(id)
    val plan = plan(json)
    val source = cacheFile(pdfUri)
    val images = imageFiles(imageUri)
    NativeOutputWatermark.requireProtected(context, source)
    // Private copies for the print job, removed when it ends or fails
    val lease = File(context.cacheDir, "photosetu-print-$id")
    // The folder name depends only on the id, so a leftover folder from the same id makes this
    // fail rather than being reused.
    check(!lease.exists())
    check(lease.mkdirs())
    try {
      val pdf = File(lease, "sheet.pdf")
      val jpegs = images.indices.map { File(lease, "photo-$it.jpg") }
      // One image file is required per source size in the plan.
      require(images.size == plan.widths.size)
      withContext(Dispatchers.IO) {
        checkActive(id)
        source.copyTo(pdf)
        images.forEachIndexed { index, image -> checkActive(id); image.copyTo(jpegs[index]) }
      }
      return withContext(Dispatchers.Main) {
        val activity = appContext.currentActivity ?: throw IllegalArgumentException("Open PhotoSetu before printing")
        val manager = activity.getSystemService(Context.PRINT_SERVICE) as? PrintManager ?: throw IllegalStateException("Android print service unavailable")
        suspendCancellableCoroutine<Map<String, Any>> { cont ->
          val adapter = PdfPrintAdapter(this@SheetOutputModule, id, plan, activity, pdf, jpegs, lease, cont)
          // PdfMath.A4_WIDTH is 210 mm at 72 points per inch, the short side of A4. Custom
          // sizes are in mils, so 4000 by 6000 is 4 by 6 inches.
          val base = if (abs(min(plan.width, plan.height) - PdfMath.A4_WIDTH) < 1e-5) PrintAttributes.MediaSize.ISO_A4 else PrintAttributes.MediaSize("PHOTOSETU4X6", "4 \u00d7 6 inches", 4000, 6000)
          // A sheet of 842 by 595 points is wider than it is tall, so it prints as A4 landscape.
          val size = if (plan.width > plan.height) base.asLandscape() else base.asPortrait()
          val attributes = PrintAttributes.Builder().setMediaSize(size)
            .setResolution(PrintAttributes.Resolution("PHOTOSETU300", "300 DPI", 300, 300))
            .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build()
          // Cancelling the coroutine also cancels the print job on the UI thread.
          cont.invokeOnCancellation { activity.runOnUiThread { printJobs.remove(id)?.cancel() } }
          try {
            checkActive(id)
            // Registering the job is what lets cancel and OnDestroy stop it later.
            printJobs[id] = manager.print("PhotoSetu", adapter, attributes)
          } catch (error: Exception) {
            // After a successful start the lease folder belongs to the adapter; only a failed
            // start deletes it here.
            lease.deleteRecursively()
            cont.resumeWithException(error)
          }
        }
      }
    } catch (error: Throwable) {
      // Covers failures before printing starts, such as copy errors or a cancelled id.
      lease.deleteRecursively()
      throw error
    }
  }

  /**
   * A value starting with [ is a JSON array of 1 to 50 file URIs; anything else is a single URI.
   * Each one passes through cacheFile.
   */
  private fun imageFiles(value: String): List<File> {
    if (!value.startsWith("[")) return listOf(cacheFile(value))
    require(value.length <= 30_000)
    val array = JSONArray(value)
    require(array.length() in 1..50)
    return (0 until array.length()).map { cacheFile(array.getString(it)) }
  }

  /**
   * Accepts only content URIs from the external storage and downloads document providers.
   */
  internal fun localDestination(uri: Uri) {
    val trusted = uri.scheme == "content" && when (uri.authority) {
      "com.android.externalstorage.documents", "com.android.providers.downloads.documents" -> true
      else -> false
    }
    require(trusted) { "Choose an on-device Internal storage, SD card or Downloads location. Cloud and unverified providers are not supported." }
  }

  /**
   * Mode wt truncates any existing content. Cancellation is checked before each 32 KiB chunk and
   * once more after the flush. A null stream throws IllegalStateException.
   */
  internal fun copy(source: File, uri: Uri, id: String) {
    source.inputStream().buffered().use { input ->
      context.contentResolver.openOutputStream(uri, "wt")?.buffered()?.use { output ->
        val buffer = ByteArray(32 * 1024)
        while (true) { checkActive(id); val count = input.read(buffer); if (count < 0) break; output.write(buffer, 0, count) }
        output.flush(); checkActive(id)
      } ?: throw IllegalStateException("Could not open selected destination")
    }
  }

  /**
   * Any exception from the provider is reported as false.
   */
  internal fun deleteDocument(uri: Uri): Boolean = try { DocumentsContract.deleteDocument(context.contentResolver, uri) } catch (e: Exception) { false }
  /**
   * Throws once the React context is gone.
   */
  internal val context get() = appContext.reactContext ?: throw IllegalArgumentException("Android context unavailable")

  override fun definition() = ModuleDefinition {
    Name("SheetOutput")
    // The JVM's maximum heap size, in bytes.
    Function<Any>("memoryBudget") { Runtime.getRuntime().maxMemory() }
    Function("cancel") { id: String ->
      cancelled.add(id)
      // The result handler takes the same lock, so a result arriving during a cancel either
      // resumes the save first or finds the request abandoned, never both.
      synchronized(this@SheetOutputModule) {
        pending?.let {
          if (it.id == id) {
            // Only create-document pickers are recorded, because picking a folder creates no file.
            if (it.createsDocument) abandonedDocuments.add(it.code)
            pending = null
            // Resuming with null makes save return the cancelled status.
            if (it.continuation.isActive) it.continuation.resume(null)
            appContext.currentActivity?.runOnUiThread { appContext.currentActivity?.finishActivity(it.code) }
          }
        }
      }
      // Also stops a print job running under the same id.
      appContext.currentActivity?.runOnUiThread { printJobs.remove(id)?.cancel() }
    }
    // Forgets the cancelled id so it can be used again.
    Function("release") { id: String -> cancelled.remove(id) }
    // Returns the file's size after the watermark is applied.
    AsyncFunction("protectJpeg") { uri: String, watermark: String -> val file = cacheFile(uri); NativeOutputWatermark.protect(context, file, watermark); mapOf("bytes" to file.length()) }
    // Writes sheet-<id>.pdf next to the first image and refuses if that file already exists. On
    // failure the partial file is deleted and the error is wrapped.
    AsyncFunction("createPdf") { imageUri: String, json: String, id: String -> checkActive(id); val images = imageFiles(imageUri); val output = File(images[0].parentFile, "sheet-${id}.pdf"); check(!output.exists()); try { writePdf(images, output, plan(json), id); mapOf("uri" to Uri.fromFile(output).toString()) } catch (error: Throwable) { output.delete(); throw IllegalStateException("Could not create PDF: ${error.message}", error) } }
    AsyncFunction("saveFiles") Coroutine { uris: List<String>, names: List<String>, pdf: Boolean, id: String ->
      save(uris, names, pdf, id)
    }
    AsyncFunction("printPdf") Coroutine { pdfUri: String, imageUri: String, json: String, id: String -> printPdf(pdfUri, imageUri, json, id) }
    // An abandoned code is consumed, and any document it created is deleted. Otherwise only the
    // matching request is resumed, with a URI only on RESULT_OK.
    OnActivityResult { _, result: OnActivityResultPayload -> synchronized(this@SheetOutputModule) { if (abandonedDocuments.remove(result.requestCode)) { if (result.resultCode == Activity.RESULT_OK) result.data?.data?.let { deleteDocument(it) }; return@OnActivityResult }; val current = pending; if (current != null && current.code == result.requestCode) { pending = null; if (current.continuation.isActive) current.continuation.resume(if (result.resultCode == Activity.RESULT_OK) result.data?.data else null) } } }
    // Cancels the waiting picker, and errors from cancelling print jobs are ignored so every job
    // still gets a cancel call.
    OnDestroy { destroyed = true; pending?.continuation?.cancel(); pending = null; printJobs.values.forEach { try { it.cancel() } catch (e: Exception) { } }; printJobs.clear() }
  }
}
