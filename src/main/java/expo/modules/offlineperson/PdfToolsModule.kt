/*
 * Exposes PDF tools to JavaScript: it opens the system document picker, copies the chosen PDFs
 * into a cache folder for each id, and turns photos or PDF pages into size-limited PDFs, JPEG
 * pages, previews and an A4 print file. Each long step calls checkActive, which throws once the id
 * is cancelled or the module is destroyed, and the writers get the same test as a callback. Only
 * one picker can be open: choose stores it in pending, and the activity result or cancel clears
 * pending under the module lock before resuming it. Files are read only from inside the app cache
 * directory and written under photosetu-exports/<id>.
 */
package expo.modules.offlineperson

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.provider.OpenableColumns
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.hypot
import kotlin.math.min
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class PdfToolsModule : Module() {
    /**
     * The id lets cancel find the open picker, and code must equal the request code of the
     * activity result before that result is taken.
     */
    internal data class Pending(val id: String, val code: Int, val continuation: CancellableContinuation<List<Uri>>)
    /**
     * An index of -1 marks a photo (see sources and render), and a value of 0 or more is a page
     * number inside the PDF at uri; the sizes are in points.
     */
    private data class PageSource(val uri: String, val index: Int, val pointsWidth: Double, val pointsHeight: Double)

    /**
     * Ids added by cancel make every later checkActive for that id throw, until release removes
     * them.
     */
    private val cancelled = ConcurrentHashMap.newKeySet<String>()
    /**
     * Shared by the picker request codes and the copied file names, so both keep changing across
     * calls.
     */
    private val sequence = AtomicInteger()
    @Volatile private var destroyed = false
    @Volatile internal var pending: Pending? = null

    override fun definition() = ModuleDefinition {
        Name("PdfTools")
        AsyncFunction("pickPdfs") Coroutine { multiple: Boolean, id: String ->
            chooseAndCopy(multiple, id)
        }
        AsyncFunction("pagePreviews") { uri: String, id: String -> pdf(uri, RenderPreviews(this@PdfToolsModule, id, folder(id))) }
        AsyncFunction("process") { input: String, id: String -> process(input, id) }
        // Marks the id cancelled first, so any running copy or render stops at its next
        // checkActive, even when no picker is open for it.
        Function("cancel") { id: String ->
            cancelled.add(id)
            // The result handler takes the same lock, so only one of the two resumes the pick.
            synchronized(this@PdfToolsModule) {
                val current = pending
                if (current?.id == id) {
                    pending = null
                    // An empty list is how a cancelled pick is reported, the same value a
                    // dismissed picker gives.
                    if (current.continuation.isActive) current.continuation.resume(emptyList())
                    appContext.currentActivity?.runOnUiThread(FinishPendingRunnable(this@PdfToolsModule, current))
                }
            }
        }
        Function("release") { id: String ->
            cancelled.remove(id)
            // Removing the id lets it be used again; without this, every later call with the id
            // would fail.
            Unit
        }
        OnActivityResult { _, event ->
            synchronized(this@PdfToolsModule) {
                val current = pending ?: return@OnActivityResult
                // Results for other request codes belong to other callers and leave the pending
                // pick open.
                if (current.code != event.requestCode) return@OnActivityResult
                pending = null
                val result = mutableListOf<Uri>()
                // Any result other than RESULT_OK, such as the user backing out, resumes with an
                // empty list.
                if (event.resultCode == Activity.RESULT_OK) {
                    val data = event.data
                    val clip = data?.clipData
                    // With multiple selection the URIs arrive in clipData; a single pick comes
                    // only in data.
                    if (clip != null) for (index in 0 until clip.itemCount) result += clip.getItemAt(index).uri
                    else data?.data?.let(result::add)
                }
                if (current.continuation.isActive) current.continuation.resume(result)
            }
        }
        OnDestroy { destroyed = true; pending?.continuation?.cancel(); pending = null; cancelled.clear() }
    }

    /**
     * Runs on the main thread, so reading and setting pending here and in the activity callbacks
     * does not overlap with starting the activity.
     */
    internal suspend fun choose(multiple: Boolean, id: String): List<Uri> = withContext(Dispatchers.Main) {
        checkActive(id)
        // A second pick while one is open fails instead of replacing pending, which would leave
        // the first continuation without a result.
        if (pending != null) throw IllegalStateException("A document picker is already open")
        val activity = requireNotNull(appContext.currentActivity)
        suspendCancellableCoroutine { continuation ->
            val code = 51000 + (sequence.incrementAndGet() % 10000)
            // pending must be set before the activity starts, or a fast result would find nothing
            // to resume.
            pending = Pending(id, code, continuation)
            continuation.invokeOnCancellation(ChooseFailureHandler(this@PdfToolsModule, code, activity))
            val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                type = "application/pdf"; addCategory(Intent.CATEGORY_OPENABLE); putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple); putExtra(Intent.EXTRA_LOCAL_ONLY, true); addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // If the picker cannot start, pending is cleared so later picks are not refused, and
            // the error goes to the caller.
            try { activity.startActivityForResult(intent, code) } catch (error: Exception) { pending = null; continuation.resumeWithException(error) }
        }
    }

    internal fun copyPdf(uri: Uri, id: String, index: Int): Map<String, Any> {
        checkActive(id)
        val providers = setOf("com.android.externalstorage.documents", "com.android.providers.downloads.documents", "com.android.providers.media.documents")
        // Only content URIs from the three listed document providers are copied; file URIs and any
        // other provider are refused with this message.
        if (uri.scheme != "content" || uri.authority !in providers) throw IllegalArgumentException("Choose a PDF in Internal storage, SD card or Downloads. Cloud providers are not supported.")
        var name = "Document.pdf"
        context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null)?.use { cursor ->
            if (cursor.moveToFirst()) cursor.getString(0)?.take(200)?.let { name = it }
        }
        // The sequence number keeps repeated copies of the same index from overwriting each other.
        val file = File(folder(id), "input-${sequence.incrementAndGet()}-$index.pdf")
        try {
            val source = context.contentResolver.openInputStream(uri) ?: throw IllegalStateException("Could not read selected PDF")
            source.buffered().use { stream ->
                FileOutputStream(file).buffered().use { output ->
                    val buffer = ByteArray(32768)
                    var total = 0L
                    while (true) {
                        checkActive(id)
                        val read = stream.read(buffer)
                        if (read < 0) break
                        total += read
                        // The total is checked before the write, so the copy stops before more
                        // than 134217728 bytes (128 MB) reach the file.
                        if (total > 134217728L) throw IllegalArgumentException("Choose a PDF smaller than 128 MB")
                        output.write(buffer, 0, read)
                    }
                }
            }
            val path = Uri.fromFile(file).toString()
            // Opening the copy through pdf both counts its pages and fails early on files that
            // PdfRenderer cannot open.
            val pages = pdf(path) { it.pageCount }
            if (pages !in 1..50) throw IllegalArgumentException("Choose a document with 1\u201350 pages")
            checkActive(id)
            return mapOf("uri" to path, "name" to name, "bytes" to file.length(), "pages" to pages, "key" to "$id-$index")
        } catch (error: Throwable) {
            // Any failure, cancellation included, removes the partial copy before the error is
            // rethrown.
            file.delete()
            throw error
        }
    }

    private fun process(json: String, id: String): Map<String, Any> {
        checkActive(id)
        // The request must be under 65536 characters before it is parsed.
        require(json.length < 65536)
        val root = JSONObject(json)
        val mode = root.getString("mode")
        require(mode in listOf("scan", "photos-pdf", "compress", "merge", "pdf-photos"))
        val uris = root.getJSONArray("uris").let { array -> (0 until array.length()).map { index -> array.getString(index) } }
        val selection = root.optJSONArray("selection")?.let { array -> IntArray(array.length()) { index -> array.getInt(index) } }
        // Only pdf-photos uses the page selection; every other mode ignores it.
        val sources = sources(mode, uris, if (mode == "pdf-photos") selection else null)
        require(sources.size in 1..50)
        val target = root.getLong("limit")
        // The byte limit must be 0 (no limit), 200 KiB, 500 KiB, 1 MiB or 2 MiB.
        require(target in listOf(0L, 204_800L, 512_000L, 1_048_576L, 2_097_152L))

        val watermarked = NativeLicense(context).watermark()
        val scanEnhancement = mode == "scan" || mode == "photos-pdf"
        // Cleaning is only possible for photo modes; it defaults to on for scan and off for
        // photos-pdf, and compress, merge and pdf-photos never clean.
        val enhance = scanEnhancement && root.optBoolean("clean", mode == "scan")
        val output = folder(id)
        // Once the result is being assembled, the outputs are kept even if a later step fails.
        var finished = false
        try {
            try {
                // Names are fixed once, so each call to renderAll overwrites the same page files.
                val images = sources.indices.map { index -> File(output, "Papyra-page-${System.currentTimeMillis()}-${index + 1}.jpg") }
                val file = File(output, "candidate.pdf")
                var edges = true
                var pages = ArrayList<PdfRasterWriter.Page>()
                val previews = mutableListOf<String>()

                // May be called several times by PdfMath.search, so each call resets pages and
                // edges and rewrites candidate.pdf, returning its size in bytes.
                fun renderAll(dpi: Int, quality: Int): Long {
                    checkActive(id)
                    pages = ArrayList()
                    edges = true
                    sources.forEachIndexed { index, source ->
                        val (bitmap, found) = render(source, dpi, mode == "scan", enhance, watermarked, id)
                        // edges stays true only if every page found its edges; a single miss makes
                        // the result report false.
                        edges = edges && found
                        try {
                            jpeg(bitmap, images[index], quality, dpi)
                            if (watermarked) NativeOutputWatermark.remember(images[index])
                            pages.add(PdfRasterWriter.Page(images[index], bitmap.width, bitmap.height, source.pointsWidth, source.pointsHeight))
                        } finally {
                            // Each bitmap is recycled once its JPEG is written, so only one full
                            // page is held at a time.
                            bitmap.recycle()
                        }
                        checkActive(id)
                    }
                    FileOutputStream(file).buffered().use { stream ->
                        PdfRasterWriter.write(pages, stream) { !destroyed && id !in cancelled }
                    }
                    return file.length()
                }

                val choice = if (mode == "pdf-photos") {
                    // pdf-photos skips the size search and always uses 200 dpi and quality 95,
                    // which the result then reports in place of a choice.
                    renderAll(200, 95)
                    null
                } else {
                    PdfMath.search(target) { dpi, quality -> renderAll(dpi, quality) }
                }

                pages.forEachIndexed { index, page ->
                    val preview = File(output, "preview-$index.jpg")
                    // The sample size aims for previews around 220 pixels on the long side; for
                    // example, a 1654 by 2339 page gives 2339 / 220 = 10.
                    val options = BitmapFactory.Options().apply { inSampleSize = maxOf(1, maxOf(page.width, page.height) / 220) }
                    val bitmap = requireNotNull(BitmapFactory.decodeFile(page.jpeg.path, options))
                    try {
                        // Density 0 makes jpeg skip ToolMath.density for the preview files.
                        jpeg(bitmap, preview, 70, 0)
                    } finally {
                        bitmap.recycle()
                    }
                    previews.add(Uri.fromFile(preview).toString())
                }
                checkActive(id)

                val outputs: List<Map<String, Any>>
                val print: Map<String, Any>
                if (mode == "pdf-photos") {
                    outputs = pages.map { artifact(it.jpeg, it.width, it.height) }
                    // Here the JPEG pages are the output, so the candidate PDF is deleted.
                    file.delete()
                    print = emptyMap()
                } else {
                    val result = File(output, "Papyra-$mode-${System.currentTimeMillis()}.pdf")
                    // The candidate is renamed, not copied, and the check throws if the rename
                    // fails.
                    check(file.renameTo(result))
                    if (watermarked) NativeOutputWatermark.remember(result)
                    // Fails when even the smallest settings PdfMath.search tried are still over
                    // the limit.
                    if (target > 0L) check(result.length() <= target)
                    outputs = listOf(artifact(result, 0, 0))
                    val sheets = pages.mapIndexed { index, page ->
                        val fit = PdfMath.fit(page.width.toDouble(), page.height.toDouble(), PdfMath.A4_WIDTH, PdfMath.A4_HEIGHT, 28.34645669291339)
                        // Each sheet holds one rectangle that places page index on an A4 sheet, so
                        // the print file has one page per source page.
                        listOf(SheetPdfWriter.Rect(fit[0], fit[1], fit[2], fit[3], index))
                    }
                    val printFile = File(output, "print.pdf")
                    val widths = pages.map { it.width }.toIntArray()
                    val heights = pages.map { it.height }.toIntArray()
                    FileOutputStream(printFile).buffered().use { stream ->
                        SheetPdfWriter.write(images.toTypedArray(), stream, widths, heights, PdfMath.A4_WIDTH, PdfMath.A4_HEIGHT, sheets, null) { !destroyed && id !in cancelled }
                    }
                    if (watermarked) NativeOutputWatermark.remember(printFile)
                    val plan = JSONObject()
                        .put("widthPoints", PdfMath.A4_WIDTH)
                        .put("heightPoints", PdfMath.A4_HEIGHT)
                        .put("imageWidth", widths[0])
                        .put("imageHeight", heights[0])
                        .put("images", JSONArray(pages.map { mapOf("width" to it.width, "height" to it.height) }))
                        .put("pages", JSONArray(sheets.map { sheet -> sheet.map { mapOf("x" to it.x, "y" to it.y, "width" to it.width, "height" to it.height, "imageIndex" to it.imageIndex) } }))
                    print = mapOf("uri" to Uri.fromFile(printFile).toString(), "images" to images.map { Uri.fromFile(it).toString() }, "plan" to plan.toString())
                }
                checkActive(id)
                // Set only after the last checkActive, so a cancel up to this point still removes
                // the outputs.
                finished = true
                // bytes sums the output files and before sums the input files; input throws if an
                // input has gone from the cache.
                return mapOf("files" to outputs, "pages" to sources.size, "bytes" to outputs.sumOf { it["bytes"] as Long }, "before" to uris.sumOf { input(it).length() }, "dpi" to (choice?.dpi ?: 200), "quality" to (choice?.quality ?: 95), "edgesFound" to edges, "previews" to previews, "print" to print)
            } catch (error: OutOfMemoryError) {
                // An out-of-memory error is rethrown as a plain error with a message, and the
                // outer catch still cleans up.
                throw IllegalStateException("Not enough memory for this PDF. Use fewer pages or a smaller size limit.", error)
            }
        } catch (error: Throwable) {
            // Deletes everything under this id's folder, including files that copyPdf or other
            // calls wrote there for the same id.
            if (!finished) output.deleteRecursively()
            throw error
        }
    }

    private fun render(page: PageSource, dpi: Int, scan: Boolean, clean: Boolean, watermark: Boolean, id: String): Pair<Bitmap, Boolean> {
        checkActive(id)
        // bitmap refuses sizes that are too large before allocating, so a huge page fails with a
        // message instead of running out of memory.
        val bitmap = bitmap(PdfMath.pixels(page.pointsWidth, dpi), PdfMath.pixels(page.pointsHeight, dpi))
        val canvas = Canvas(bitmap)
        canvas.drawColor(Color.WHITE)
        try {
            val found = if (page.index >= 0) {
                // PDF pages are rendered straight onto the white bitmap, and edge finding is
                // reported as found.
                pdf(page.uri) { renderer -> renderer.openPage(page.index).use { it.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_PRINT) } }
                true
            } else {
                val photo = photo(page.uri)
                var drawn: Bitmap? = null
                try {
                    // Without scan the photo is drawn as it is, and its edges count as found.
                    val (source, edges) = if (scan) straighten(photo) else photo to true
                    drawn = source
                    // The last value grows with dpi; at 200 dpi it is 200 * 10 / 25.4, about 78.7.
                    val destination = PdfMath.fit(source.width.toDouble(), source.height.toDouble(), bitmap.width.toDouble(), bitmap.height.toDouble(), dpi * 10.0 / 25.4)
                    canvas.drawBitmap(source, null, RectF(destination[0].toFloat(), destination[1].toFloat(), (destination[0] + destination[2]).toFloat(), (destination[1] + destination[3]).toFloat()), Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG))
                    edges
                } finally {
                    // Recycles the straightened copy only when straighten made a new bitmap; the
                    // photo is always recycled on the next line.
                    if (drawn !== photo) drawn?.recycle()
                    photo.recycle()
                }
            }
            checkActive(id)
            if (clean) {
                val pixels = IntArray(bitmap.width * bitmap.height)
                bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
                val mask = ToolMath.cleanSignature(pixels, bitmap.width, bitmap.height)
                // Keeps the lowest byte of each pixel, the blue channel in Android's ARGB ints;
                // for example, 0xFF808080 gives 128, which is below 180, so the pixel becomes
                // black.
                for (index in mask.indices) mask[index] = if ((mask[index] and 255) < 180) Color.BLACK else Color.WHITE
                bitmap.setPixels(mask, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
            }
            if (watermark) trial(bitmap)
            checkActive(id)
            return bitmap to found
        } catch (error: Throwable) {
            // On any failure the page bitmap is freed here, since the caller never receives it.
            bitmap.recycle()
            throw error
        }
    }

    private fun sources(mode: String, uris: List<String>, selection: IntArray?): List<PageSource> {
        require(uris.isNotEmpty() && uris.size <= 50)
        // Photo modes do not open the files as PDFs; each photo becomes one A4-sized page with
        // index -1, and input checks that the file exists.
        if (mode == "scan" || mode == "photos-pdf") return uris.map { input(it); PageSource(it, -1, PdfMath.A4_WIDTH, PdfMath.A4_HEIGHT) }
        if ((mode == "compress" || mode == "pdf-photos") && uris.size != 1) throw IllegalArgumentException("Choose one PDF")
        if (mode == "merge" && uris.size < 2) throw IllegalArgumentException("Choose at least two PDFs to merge")
        val pages = mutableListOf<PageSource>()
        for (uri in uris) pdf(uri) { renderer ->
            val count = renderer.pageCount
            require(count in 1..50)
            for (index in 0 until count) {
                renderer.openPage(index).use { page -> pages += PageSource(uri, index, page.width.toDouble(), page.height.toDouble()) }
                // The total counts pages across all PDFs, so a merge fails on its 51st page even
                // if each file is within 50.
                if (pages.size > 50) throw IllegalArgumentException("Use at most 50 pages per document")
            }
        }
        if (selection == null) return pages
        if (selection.isEmpty() || selection.toList().distinct().size != selection.size || selection.any { it !in pages.indices }) throw IllegalArgumentException("Select valid pages")
        // Pages come out in selection order; for example, [2, 0] gives the third page and then the
        // first.
        return selection.map(pages::get)
    }

    internal fun bitmap(width: Int, height: Int): Bitmap {
        val runtime = Runtime.getRuntime()
        val memory = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory())
        // The product is taken as a Long so it cannot overflow; the cap is 12,000,000 pixels or
        // free heap / 12 pixels, which at 4 bytes per ARGB pixel is about a third of the free
        // heap.
        if (width <= 0 || height <= 0 || width.toLong() * height > min(12_000_000L, memory / 12)) throw IllegalArgumentException("This page is too large for safe rendering. Use a smaller page.")
        return Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    }

    private fun straighten(source: Bitmap): Pair<Bitmap, Boolean> {
        // Edge finding runs on a copy no longer than 600 pixels on its longest side; for example,
        // 2400 by 1800 becomes 600 by 450.
        val scale = minOf(1.0, 600.0 / maxOf(source.width, source.height))
        val width = maxOf(4, (source.width * scale).toInt())
        val height = maxOf(4, (source.height * scale).toInt())
        val analysis = Bitmap.createScaledBitmap(source, width, height, true)
        val detected = try {
            val pixels = IntArray(width * height)
            analysis.getPixels(pixels, 0, width, 0, 0, width, height)
            DocumentCorners.detect(pixels, width, height)
        } finally { if (analysis !== source) analysis.recycle() }
        if (detected == null) return source to false

        // Scales the corners found on the small copy back to source pixels; for example, 2399 /
        // 599 is about 4.005 for the width above.
        val factorX = (source.width - 1.0) / (width - 1.0)
        val factorY = (source.height - 1.0) / (height - 1.0)
        // The corners are eight values in x, y pairs, and even indices are x values.
        val sourceCorners = FloatArray(8) { index -> (detected[index] * if (index % 2 == 0) factorX else factorY).toFloat() }
        fun edge(start: Int, end: Int) = hypot((sourceCorners[start] - sourceCorners[end]).toDouble(), (sourceCorners[start + 1] - sourceCorners[end + 1]).toDouble())
        // The output width is the longer of the edge from corner 0 to 1 and the edge from corner 3
        // to 2; the height uses the edges from 0 to 3 and from 1 to 2.
        val targetWidth = maxOf(2, Math.round(maxOf(edge(0, 2), edge(6, 4))).toInt())
        val targetHeight = maxOf(2, Math.round(maxOf(edge(0, 6), edge(2, 4))).toInt())
        val output = bitmap(targetWidth, targetHeight)
        try {
            val matrix = Matrix()
            // Corners 0 to 3 are mapped in order to the top-left, top-right, bottom-right and
            // bottom-left of the output.
            val destination = floatArrayOf(0f, 0f, targetWidth - 1f, 0f, targetWidth - 1f, targetHeight - 1f, 0f, targetHeight - 1f)
            if (!matrix.setPolyToPoly(sourceCorners, 0, destination, 0, 4)) throw IllegalStateException("Could not straighten page")
            Canvas(output).apply { drawColor(Color.WHITE); drawBitmap(source, matrix, Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)) }
            return output to true
        } catch (error: Throwable) { output.recycle(); throw error }
    }

    internal fun jpeg(bitmap: Bitmap, file: File, quality: Int, density: Int = 200) {
        val stream = ByteArrayOutputStream()
        check(bitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream))
        var bytes = stream.toByteArray()
        // A density of 0 or less writes the encoder's bytes unchanged.
        if (density > 0) bytes = ToolMath.density(bytes, density)
        file.writeBytes(bytes)
    }

    private fun trial(frame: Bitmap) = ToolWatermark.draw(frame)
    private fun <T> pdf(uri: String, block: (PdfRenderer) -> T): T {
        val descriptor = ParcelFileDescriptor.open(input(uri), ParcelFileDescriptor.MODE_READ_ONLY)
        // A SecurityException from PdfRenderer is reported as a password-protected file; any other
        // failure to open is reported as a damaged or locked file; in both cases the descriptor is
        // closed first.
        val renderer = try { PdfRenderer(descriptor) } catch (error: Exception) { descriptor.close(); if (error is SecurityException) throw IllegalArgumentException("This PDF is password-protected. Unlock a copy on your device, then choose it again.") else throw IllegalArgumentException("This PDF could not be opened. It may be damaged or password-protected.") }
        try {
            return block(renderer)
        } finally {
            renderer.close()
        }
    }
    private fun photo(uri: String): Bitmap {
        val file = input(uri)
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, bounds)
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw IllegalArgumentException("Invalid page image")
        var sample = 1
        // Doubles the sample until the long side is at most 2400 and the area at most 4,000,000
        // pixels; for example, 4000 by 3000 stops at 2, giving 2000 by 1500.
        while (maxOf(bounds.outWidth, bounds.outHeight) / sample > 2400 || bounds.outWidth.toLong() / sample * bounds.outHeight / sample > 4_000_000) sample *= 2
        return BitmapFactory.decodeFile(file.path, BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 }) ?: throw IllegalArgumentException("Could not read page image")
    }
    private fun input(uri: String): File {
        val parsed = Uri.parse(uri)
        if (parsed.scheme != "file") throw IllegalArgumentException("Prepared on-device file required")
        // The canonical path must lie inside the cache directory, separator included, so the cache
        // directory itself and paths that escape through links or ".." are refused.
        return File(requireNotNull(parsed.path)).canonicalFile.takeIf { it.path.startsWith(context.cacheDir.canonicalPath + File.separator) && it.isFile } ?: throw IllegalArgumentException("Prepared local file unavailable")
    }
    private fun folder(id: String): File {
        checkActive(id)
        val directory = File(context.cacheDir, "photosetu-exports/$id")
        // mkdirs returns false when the folder already exists, so that case is accepted through
        // isDirectory.
        if (!directory.mkdirs() && !directory.isDirectory) throw IllegalStateException("Could not create PDF cache")
        return directory
    }
    private fun artifact(file: File, width: Int, height: Int) = mapOf("uri" to Uri.fromFile(file).toString(), "name" to file.name, "bytes" to file.length(), "width" to width, "height" to height, "shrunk" to false, "quality" to 95)
    /**
     * Ids are "tools-" plus 1 to 70 letters, digits or hyphens. This keeps an id to one path
     * segment under photosetu-exports.
     */
    internal fun checkActive(id: String) { require(Regex("tools-[A-Za-z0-9-]{1,70}").matches(id)); if (destroyed || id in cancelled) throw IllegalStateException("PDF operation cancelled") }
    /**
     * Every call that needs the cache or the content resolver fails with this message when there
     * is no React context.
     */
    internal val context: Context get() = appContext.reactContext ?: throw IllegalArgumentException("Open Papyra before using PDF tools")
}
