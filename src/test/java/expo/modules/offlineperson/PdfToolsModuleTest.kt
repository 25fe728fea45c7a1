/*
 * Tests the PdfTools module: picking documents, page previews, each process mode (scan,
 * photos-pdf, compress, merge, pdf-photos) and cancelling an open pick. Source PDFs come from
 * PdfRasterWriter with one solid-colour JPEG per page; scan input is a drawn photo of a tilted
 * white sheet. Every returned URI passes through exported, which requires a file inside the export
 * cache folder. Page counts are read with PDFBox, and pixels are compared with a tolerance because
 * JPEG shifts colours. Picker flows run as a future while the main looper is pumped until the
 * picker request appears and can be answered.
 */
@file:Suppress("UNCHECKED_CAST")

package expo.modules.offlineperson

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.net.Uri
import android.os.Looper
import expo.modules.kotlin.events.OnActivityResultPayload
import host.Host
import java.io.File
import java.util.concurrent.ExecutionException
import kotlin.math.abs
import kotlin.random.Random
import org.apache.pdfbox.Loader
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PdfToolsModuleTest {
  /**
   * Files made here lie outside the app's own storage, as a user's chosen documents would.
   */
  @get:Rule val temp = TemporaryFolder()
  /**
   * Lazy, with only PdfTools loaded.
   */
  private val host by lazy { Host().also { it.context.load(PdfToolsModule()) } }
  private val colors = intArrayOf(Color.RED, Color.GREEN, Color.BLUE)

  private fun jpeg(file: File, w: Int, h: Int, paint: (Bitmap) -> Unit) = file.also { out ->
    val bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also(paint)
    out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
  }

  /** An A4 PDF with one page per colour, made by the project's writer. */
  private fun pdf(file: File, vararg fill: Int, w: Int = 60, h: Int = 85, paint: (Bitmap, Int) -> Unit = { b, c -> b.eraseColor(c) }) = file.also { out ->
    val pages = fill.mapIndexed { i, c -> PdfRasterWriter.Page(jpeg(File("${out.path}-$i.jpg"), w, h) { paint(it, c) }, w, h, PdfMath.A4_WIDTH, PdfMath.A4_HEIGHT) }
    out.outputStream().use { PdfRasterWriter.write(pages, it) { true } }
  }

  /** A photo of a white page lying askew on a dark table. */
  private fun photo(name: String) = jpeg(File(host.cache, name), 300, 400) { bitmap ->
    Canvas(bitmap).apply {
      drawColor(Color.rgb(40, 36, 32))
      drawPath(Path().apply { moveTo(60f, 50f); lineTo(250f, 70f); lineTo(235f, 360f); lineTo(45f, 340f); close() }, Paint().apply { color = Color.WHITE })
    }
  }

  private fun uri(file: File) = Uri.fromFile(file).toString()
  /**
   * Sends the request JSON and a job id; the reply is a map.
   */
  private fun process(id: String, json: String) = host.call("PdfTools", "process", listOf(json, id)) as Map<String, Any?>
  private fun pages(uri: Any?) = Loader.loadPDF(exported(uri)).use { it.numberOfPages }
  private fun first(result: Map<String, Any?>) = (result["files"] as List<Map<String, Any?>>)[0]

  /** The file of an output URI, which must lie in the export folder that the other modules accept. */
  private fun exported(uri: Any?) = File(Uri.parse(uri as String).path!!).also {
    // Compares canonical paths with a trailing "/", so ".." paths and same-prefix sibling folders
    // fail.
    assertTrue(it.path, it.isFile && it.canonicalPath.startsWith(File(host.cache, "photosetu-exports").canonicalPath + "/"))
  }

  private fun assertColor(expected: Int, actual: Int) =
    assertTrue(Integer.toHexString(actual), listOf(16, 8, 0).all { abs((expected shr it and 255) - (actual shr it and 255)) < 48 })

  /** Starts pickPdfs and answers its picker with the request code, as the system would. */
  private fun pick(id: String, answer: (Int) -> Unit): Any? {
    // context.call returns a future rather than blocking, so this thread can answer the picker.
    val future = host.context.call("PdfTools", "pickPdfs", listOf(true, id))
    while (!future.isDone) {
      shadowOf(Looper.getMainLooper()).idle()
      // nextStartedActivityForResult removes the recorded request, so each request is answered
      // once, with its own request code.
      shadowOf(host.activity).nextStartedActivityForResult?.let { answer(it.requestCode) }
      Thread.sleep(2)
    }
    // Unwraps ExecutionException so callers see the module's own exception type and message.
    return try { future.get() } catch (error: ExecutionException) { throw error.cause!! }
  }

  @Test
  fun pickPdfsCopiesChosenDocumentsAndRefusesOtherStorage() {
    val chosen = listOf(pdf(temp.newFile("a.pdf"), Color.RED, Color.GREEN), pdf(temp.newFile("b.pdf"), *colors))
    // The chosen paths go to host.call as a further argument; the reply lists each document's name
    // and page count, in order.
    val picked = host.call("PdfTools", "pickPdfs", listOf(true, "tools-pick"), chosen.map { it.path }) as List<Map<String, Any?>>
    assertEquals(listOf("a.pdf" to 2, "b.pdf" to 3), picked.map { it["name"] to it["pages"] })
    picked.zip(chosen).forEach { (copy, file) ->
      assertArrayEquals(file.readBytes(), exported(copy["uri"]).readBytes())
      assertEquals(file.length(), copy["bytes"])
    }
    val cloud = Intent().setData(Uri.parse("content://com.example.cloud/document/1"))
    // A picker answer with a content URI from another provider makes the pick fail with an
    // IllegalArgumentException that mentions cloud providers.
    val error = runCatching { pick("tools-cloud") { host.context.onActivityResult(host.activity, OnActivityResultPayload(it, Activity.RESULT_OK, cloud)) } }.exceptionOrNull()
    assertTrue("$error", error is IllegalArgumentException && "Cloud providers" in error.message!!)
  }

  @Test
  fun pagePreviewsRendersEveryPage() {
    val previews = host.call("PdfTools", "pagePreviews", listOf(uri(pdf(File(host.cache, "three.pdf"), *colors)), "tools-previews")) as List<Map<String, Any?>>
    assertEquals(listOf(0, 1, 2), previews.map { it["index"] })
    previews.forEachIndexed { index, preview ->
      val bitmap = BitmapFactory.decodeFile(exported(preview["uri"]).path)
      // 331 by 468 keeps the A4 proportion, since 331 times 1.414 is about 468.
      assertEquals(331 to 468, bitmap.width to bitmap.height)
      assertColor(colors[index], bitmap.getPixel(30, 40))
    }
  }

  @Test
  fun processScanStraightensPhotoWithinLimit() {
    val result = process("tools-scan", """{"mode":"scan","uris":["${uri(photo("table.jpg"))}"],"limit":1048576}""")
    assertEquals(true, result["edgesFound"])
    // Both the reported size and the real file must be at most 1048576 bytes.
    assertTrue((result["bytes"] as Long) <= 1048576 && exported(first(result)["uri"]).length() <= 1048576)
    assertEquals(1, pages(first(result)["uri"]))
    (result["previews"] as List<*>).single().let(::exported)
    val print = result["print"] as Map<String, Any?>
    assertEquals(1, pages(print["uri"]))
    // The print output is a one-page PDF plus a JSON plan whose pages array has one entry.
    assertEquals(1, JSONObject(print["plan"] as String).getJSONArray("pages").length())
  }

  @Test
  fun processPhotosPdfMakesOnePagePerPhoto() {
    val result = process("tools-photos", """{"mode":"photos-pdf","uris":["${uri(photo("one.jpg"))}","${uri(photo("two.jpg"))}"],"limit":0}""")
    assertEquals(2, pages(first(result)["uri"]))
  }

  @Test
  fun processCompressFitsTheLimit() {
    val noise = Random(7)
    // Opaque noise (alpha forced by OR with 0xFF000000) compresses badly, pushing the source above
    // 512000 bytes.
    val large = pdf(File(host.cache, "large.pdf"), 0, w = 600, h = 850) { b, _ -> b.setPixels(IntArray(600 * 850) { noise.nextInt() or -0x1000000 }, 0, 600, 0, 0, 600, 850) }
    assertTrue(large.length() > 512000)
    val result = process("tools-compress", """{"mode":"compress","uris":["${uri(large)}"],"limit":512000}""")
    // The compressed result fits the limit and keeps the single page.
    assertTrue(exported(first(result)["uri"]).length() <= 512000)
    assertEquals(1, pages(first(result)["uri"]))
  }

  @Test
  fun processMergeAddsPages() {
    val a = pdf(File(host.cache, "a.pdf"), Color.RED, Color.GREEN)
    val b = pdf(File(host.cache, "b.pdf"), *colors)
    // Two pages plus three give five.
    assertEquals(5, pages(first(process("tools-merge", """{"mode":"merge","uris":["${uri(a)}","${uri(b)}"],"limit":0}"""))["uri"]))
  }

  @Test
  fun processPdfPhotosFollowsSelection() {
    val source = uri(pdf(File(host.cache, "three.pdf"), *colors))
    // The selection [2,0] sets the output order: the blue page first, then the red page, each as a
    // JPEG.
    val photos = process("tools-photos", """{"mode":"pdf-photos","uris":["$source"],"limit":0,"selection":[2,0]}""")["files"] as List<Map<String, Any?>>
    assertEquals(2, photos.size)
    photos.zip(listOf(Color.BLUE, Color.RED)).forEach { (photo, color) ->
      val file = exported(photo["uri"])
      assertTrue(file.name.endsWith(".jpg"))
      assertColor(color, BitmapFactory.decodeFile(file.path).getPixel(100, 100))
    }
  }

  @Test
  fun processRefusesUnknownModeLimitAndSelection() {
    val source = uri(pdf(File(host.cache, "two.pdf"), Color.RED, Color.GREEN))
    listOf(
      """{"mode":"zip","uris":["$source"],"limit":0}""" to "Failed requirement.",
      """{"mode":"compress","uris":["$source"],"limit":300000}""" to "Failed requirement.",
      """{"mode":"pdf-photos","uris":["$source"],"limit":0,"selection":[0,2]}""" to "Select valid pages",
    ).forEach { (json, message) -> assertEquals(message, runCatching { process("tools-refused", json) }.exceptionOrNull()?.message) }
  }

  @Test
  fun cancelResolvesOpenPickToEmptyList() {
    // Cancelling with the pick's own id while the picker is open resolves the pick to an empty
    // list instead of an error.
    assertEquals(emptyList<Any>(), pick("tools-cancel") { host.call("PdfTools", "cancel", listOf("tools-cancel")) })
  }
}
