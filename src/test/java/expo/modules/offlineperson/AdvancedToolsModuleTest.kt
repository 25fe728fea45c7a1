package expo.modules.offlineperson

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import host.Host
import java.io.File
import java.net.URI
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AdvancedToolsModuleTest {
  /**
   * Lazy, so the Robolectric environment exists before Host builds its activity; only
   * AdvancedToolsModule is loaded.
   */
  private val host by lazy { Host().also { it.context.load(AdvancedToolsModule()) } }
  /** The corners of the card in the 800 x 600 photo, top-left, top-right, bottom-right, bottom-left. */
  private val card = floatArrayOf(150f, 120f, 640f, 90f, 680f, 470f, 120f, 500f)

  /**
   * Non-map results become an empty map, so callers can index results without casting.
   */
  private fun call(function: String, vararg args: Any?) = (host.call("AdvancedTools", function, args.toList()) as? Map<*, *>).orEmpty()

  /**
   * Passes only when the call throws and its message contains the given text; a call that succeeds
   * fails the assertion.
   */
  private fun refused(message: String, call: () -> Any?) =
    assertTrue(message, runCatching(call).exceptionOrNull()?.message.orEmpty().contains(message))

  private fun save(width: Int, height: Int, name: String, draw: Canvas.() -> Unit): String {
    val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { Canvas(it).draw() }
    val file = File(host.cache, name)
    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    return "file://${file.path}"
  }

  /** A light card on a dark background, photographed at a slant. */
  private fun photo() = save(800, 600, "photo.png") {
    drawColor(Color.rgb(40, 40, 40))
    // Fills the quadrilateral in the order of card, so the drawn edges match the corner order that
    // the module should report.
    drawPath(Path().apply { moveTo(card[0], card[1]); (1..3).forEach { lineTo(card[it * 2], card[it * 2 + 1]) }; close() },
      Paint().apply { color = Color.rgb(235, 235, 230) })
  }

  private fun decode(uri: Any?) = BitmapFactory.decodeFile(URI(uri as String).path)

  /** The trial mark's dark blue strokes show on the light card. */
  private fun marked(uri: Any?) = decode(uri).let { bitmap ->
    (0 until bitmap.height step 2).any { y -> (0 until bitmap.width step 2).any { x -> bitmap.getPixel(x, y).let { (it and 255) - (it shr 16 and 255) > 40 } } }
  }

  @Test
  fun detectAndRectifyCard() {
    val photo = photo()
    call("cancel", "tools-a")
    // Runs twice to show that one refused call does not consume the cancellation; only release
    // lets the id run again.
    repeat(2) { refused("Tool cancelled") { call("detectCard", photo, "tools-a") } }
    call("release", "tools-a")
    val detected = call("detectCard", photo, "tools-a")
    assertEquals(true, detected["detected"])
    val corners = (detected["corners"] as List<*>).map { (it as Number).toDouble() }
    // Corners come back as ratios of the photo, x over 800 and y over 600; for example, 150 / 800
    // = 0.1875, within .02.
    assertArrayEquals(DoubleArray(8) { card[it] / if (it % 2 == 0) 800.0 else 600.0 }, corners.toDoubleArray(), .02)
    val plain = call("detectCard", save(100, 80, "plain.png") { drawColor(Color.GRAY) }, "tools-a")
    assertEquals(false, plain["detected"])
    // On a flat grey image, nothing is detected and the corners fall back to the whole frame.
    assertEquals(listOf(0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0), plain["corners"])

    // The corners go over as text, the list's toString form such as "[0.1875, 0.2, ...]".
    val rectified = call("rectifyCard", photo, corners.toString(), "tools-a")
    val bitmap = decode(rectified["uri"])
    assertEquals(listOf(1011, 638), listOf(bitmap.width, bitmap.height))
    assertTrue(URI(rectified["uri"] as String).path.endsWith(".png"))
    // The centre of the 1011 x 638 result must be the card colour exactly, so the background is
    // not sampled there.
    assertEquals(Color.rgb(235, 235, 230), bitmap.getPixel(505, 319))
    // In the order TL (0,0), TR (1,1), BR (1,0), BL (0,1), the top and bottom edges cross.
    refused("without crossing edges") { call("rectifyCard", photo, "[0,0,1,1,1,0,0,1]", "tools-a") }
  }

  @Test
  fun cardPdf() {
    val side = save(1011, 638, "side.png") { drawColor(Color.rgb(235, 235, 230)) }
    val result = call("cardPdf", side, side, 2, false, "tools-b")
    val pdf = File(URI((result["print"] as Map<*, *>)["uri"] as String))
    val text = pdf.readText(Charsets.ISO_8859_1)
    // "/Count 1 " is the page count of the PDF's page tree: two copies fit on one page.
    assertTrue(text.startsWith("%PDF") && text.contains("/Count 1 "))
    assertEquals(1, result["pages"])
    val placements = JSONObject((result["print"] as Map<*, *>)["plan"] as String).getJSONArray("pages").getJSONArray(0)
    // Two copies of a front and back each give four placements, alternating image 0 and image 1 as
    // CardMath.layout orders them.
    assertEquals(4, placements.length())
    assertTrue((0 until 4).all { placements.getJSONObject(it).getBoolean("cutLines") })
    assertEquals(listOf(0, 1, 0, 1), (0 until 4).map { placements.getJSONObject(it).getInt("imageIndex") })
    val previews = result["previews"] as List<*>
    assertEquals(2, previews.size)
    // Checks that the trial mark shows on both previews, tested with marked.
    assertTrue(previews.all { marked(it) })
    refused("Choose 1 to 4 copies") { call("cardPdf", side, side, 0, false, "tools-b") }
  }

  @Test
  fun enhanceAndHandoff() {
    val photo = photo()
    val result = call("enhance", photo, 1, true, "tools-c")
    val clean = result["clean"] as Map<*, *>
    val file = result["file"] as Map<*, *>
    assertTrue((clean["uri"] as String).endsWith(".png") && (file["uri"] as String).endsWith(".jpg"))
    listOf(clean, file).forEach { assertEquals(listOf(800, 600), decode(it["uri"]).let { listOf(it.width, it.height) }) }
    // The clean PNG has no trial mark, and only the JPEG file carries it.
    assertFalse(marked(clean["uri"]))
    assertTrue(marked(file["uri"]))
    // Level 3 is out of range; EnhanceMath accepts levels 0 to 2 only.
    refused("Invalid enhancement input") { call("enhance", photo, 3, true, "tools-c") }

    val handoff = call("handoff", clean["uri"], "tools-c")
    val copy = File(URI(handoff["uri"] as String))
    // Handoff copies the image to photosetu-enhance-handoff/<job id>/source.png in the cache.
    assertEquals(File(host.cache, "photosetu-enhance-handoff/tools-c/source.png").canonicalFile, copy.canonicalFile)
    assertArrayEquals(File(URI(clean["uri"] as String)).readBytes(), copy.readBytes())
    // A second handoff with the same job id is refused while that copy exists.
    refused("Could not prepare a new editor image") { call("handoff", clean["uri"], "tools-c") }
  }
}
