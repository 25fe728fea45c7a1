/*
 * Robolectric tests that load the SheetOutput module into a Host and call its functions by name.
 * Each test writes plain white JPEG fixtures under the host's cache, then checks the returned
 * maps, the files written and the errors thrown. Calls that pass a folder path as choose leave
 * their files in that folder, and an empty choose ends as cancelled. The cancel test goes through
 * host.context instead, so it can act while the call is still pending.
 */
package expo.modules.offlineperson

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.Uri
import android.os.Looper
import android.provider.DocumentsContract
import expo.modules.kotlin.events.OnActivityResultPayload
import host.Host
import host.stubs.DocumentStorage
import java.io.File
import org.apache.pdfbox.Loader
import org.json.JSONArray
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SheetOutputModuleTest {
  /**
   * JUnit builds a new instance per test, so each test gets its own Host with a freshly loaded
   * module.
   */
  private val host = Host().apply { context.load(SheetOutputModule()) }
  /**
   * createPdf writes next to the first image, so PDFs land here as sheet-<id>.pdf.
   */
  private val exports = File(host.cache, "photosetu-exports/job").apply { mkdirs() }
  private val folder = File(host.files, "chosen").apply { mkdirs() }

  /**
   * A white 400x200 image keeps every red channel near 255, so any drawn mark shows up as red
   * under 200.
   */
  private fun jpeg(name: String) = File(exports, name).apply {
    val bitmap = Bitmap.createBitmap(400, 200, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    outputStream().use { bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it) }
  }

  private fun uri(file: File) = Uri.fromFile(file).toString()
  /**
   * The vararg args travel as one list, and the module converts them to its declared parameter
   * types.
   */
  private fun call(function: String, vararg args: Any?, choose: List<String>? = null) = host.call("SheetOutput", function, args.toList(), choose)
  private fun result(function: String, vararg args: Any?, choose: List<String>? = null) = call(function, *args, choose = choose) as Map<*, *>

  // Two 400x200 images, one on each of two pages.
  private fun plan(width: Double = 595.2755905511812, height: Double = 841.8897637795276) =
    """{"widthPoints":$width,"heightPoints":$height,"imageWidth":400,"imageHeight":200,"images":[{"width":400,"height":200},{"width":400,"height":200}],
    "pages":[[{"x":50,"y":50,"width":400,"height":200,"imageIndex":0}],[{"x":50,"y":50,"width":400,"height":200,"imageIndex":1}]]}"""

  private fun images() = JSONArray(listOf(uri(jpeg("a.jpg")), uri(jpeg("b.jpg")))).toString()
  /**
   * The returned uri is a file URI, and its path becomes the File that the tests read and compare.
   */
  private fun createPdf(images: String, id: String) = File(Uri.parse(result("createPdf", images, plan(), id)["uri"] as String).path!!)

  /**
   * Drains the main looper until value gives a non-null result, sleeping 2 ms between tries so
   * that work on other threads can finish. A value that never appears keeps it looping.
   */
  private fun <T> idleUntil(value: () -> T?): T {
    while (true) {
      shadowOf(Looper.getMainLooper()).idle()
      value()?.let { return it }
      Thread.sleep(2)
    }
  }

  @Test
  fun memoryBudgetIsTheHeapLimit() {
    assertEquals(Runtime.getRuntime().maxMemory(), call("memoryBudget"))
  }

  @Test
  fun protectJpegMarksThePhotoSlots() {
    val photo = jpeg("PhotoSetu-a.jpg")
    // The slot covers x 0 to 200 and y 0 to 200, the left half of the 400x200 image.
    val bytes = result("protectJpeg", uri(photo), """[{"x":0,"y":0,"width":200,"height":200}]""")["bytes"]
    assertEquals(photo.length(), bytes)
    val bitmap = BitmapFactory.decodeFile(photo.path)
    // True if any pixel in the 200x200 square starting at column left has red below 200.
    fun marked(left: Int) = (0 until 200).any { y -> (left until left + 200).any { x -> Color.red(bitmap.getPixel(x, y)) < 200 } }
    assertTrue(marked(0))
    assertFalse(marked(200))
    // JFIF units 1 (dots per inch) and 300 across.
    assertArrayEquals(byteArrayOf(1, 1, 44), photo.readBytes().copyOfRange(13, 16))
    // A slot at x 300 with width 200 reaches x 500, past the image's 400 pixel width.
    assertEquals("Invalid photo position in sheet", assertThrows(IllegalArgumentException::class.java) { call("protectJpeg", uri(jpeg("PhotoSetu-b.jpg")), """[{"x":300,"y":0,"width":200,"height":200}]""") }.message)
  }

  @Test
  fun createPdfWritesThePlanBesideTheFirstImage() {
    val images = images()
    val pdf = createPdf(images, "p1")
    assertEquals(File(exports, "sheet-p1.pdf").canonicalFile, pdf)
    assertEquals(2, Loader.loadPDF(pdf).use { it.numberOfPages })
    val bytes = pdf.readBytes()
    // The same id again is refused, and the next line checks that the first file was left byte for
    // byte unchanged.
    assertThrows(IllegalStateException::class.java) { createPdf(images, "p1") }
    assertArrayEquals(bytes, pdf.readBytes())
  }

  @Test
  fun saveFilesIntoAChosenFolderAndACreatedDocument() {
    val a = jpeg("a.jpg")
    val b = jpeg("b.jpg")
    assertEquals(mapOf("status" to "saved", "count" to 2), call("saveFiles", listOf(uri(a), uri(b)), listOf("PhotoSetu-a.jpg", "PhotoSetu-b.jpg"), false, "s1", choose = listOf(folder.path)))
    assertArrayEquals(a.readBytes(), File(folder, "PhotoSetu-a.jpg").readBytes())
    assertArrayEquals(b.readBytes(), File(folder, "PhotoSetu-b.jpg").readBytes())
    val pdf = createPdf(JSONArray(listOf(uri(a), uri(b))).toString(), "s1")
    assertEquals(mapOf("status" to "saved", "count" to 1), call("saveFiles", listOf(uri(pdf)), listOf("PhotoSetu-sheet.pdf"), true, "s1", choose = listOf(folder.path)))
    assertArrayEquals(pdf.readBytes(), File(folder, "PhotoSetu-sheet.pdf").readBytes())
  }

  @Test
  fun saveFilesRefusesABadNameAndAnswersACancelledPicker() {
    val a = uri(jpeg("a.jpg"))
    // Only the name differs from the accepted calls, so "photo.jpg" alone causes the refusal.
    assertThrows(IllegalArgumentException::class.java) { call("saveFiles", listOf(a), listOf("photo.jpg"), false, "s2", choose = listOf(folder.path)) }
    assertEquals(mapOf("status" to "cancelled", "count" to 0), call("saveFiles", listOf(a), listOf("PhotoSetu-a.jpg"), false, "s2", choose = emptyList<String>()))
    // Neither the refused call nor the cancelled one leaves anything in the folder.
    assertEquals(emptyList<String>(), folder.list()!!.toList())
  }

  @Test
  fun cancelDuringAnOpenSavePicker() {
    val pdf = createPdf(images(), "c1")
    // Called without choose, so the future stays open while the save picker waits.
    val future = host.context.call("SheetOutput", "saveFiles", listOf(listOf(uri(pdf)), listOf("PhotoSetu-late.pdf"), true, "c1"))
    val picker = idleUntil { shadowOf(host.activity).nextStartedActivityForResult }
    call("cancel", "c1")
    assertEquals(mapOf("status" to "cancelled", "count" to 0), idleUntil { future.getNow(null) })
    // The picker still creates the document after the cancel; it is removed.
    val late = File(folder, "PhotoSetu-late.pdf").apply { createNewFile() }
    // The document id is the file's canonical path, the form DocumentStorage uses.
    host.context.onActivityResult(host.activity, OnActivityResultPayload(picker.requestCode, Activity.RESULT_OK, Intent().setData(DocumentsContract.buildDocumentUri(DocumentStorage.AUTHORITY, late.canonicalPath))))
    assertFalse(late.exists())
  }

  @Test
  fun printPdfPrintsThePlansPages() {
    val images = images()
    val pdf = uri(createPdf(images, "q1"))
    // The default plan is A4 in points: 210 mm / 25.4 * 72 = 595.28 wide. The printed copy lands
    // in the folder as PhotoSetu-1.pdf.
    assertEquals("print-dialog-closed", result("printPdf", pdf, images, plan(), "q1", choose = listOf(folder.path))["status"])
    assertEquals(2, Loader.loadPDF(File(folder, "PhotoSetu-1.pdf")).use { it.numberOfPages })
    // A letter plan goes out on 4x6 inch paper, which the adapter refuses.
    assertEquals("failed", result("printPdf", pdf, images, plan(612.0, 792.0), "q1", choose = listOf(folder.path))["status"])
    // The failed job leaves no second file behind.
    assertEquals(listOf("PhotoSetu-1.pdf"), folder.list()!!.toList())
  }
}
