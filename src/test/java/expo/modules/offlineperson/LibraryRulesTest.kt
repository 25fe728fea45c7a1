/*
 * Checks the pure image, PDF and license helpers with no Android runtime. Inputs are built with
 * Java AWT and ImageIO: jpeg paints and encodes an image, and file stores the bytes in a temporary
 * file. PDFs are written to memory and then loaded and rendered with PDFBox so pixels can be
 * checked. License codes are signed with an Ed25519 key pair that the test generates itself, then
 * read back against its raw public key.
 */
package expo.modules.offlineperson

import java.awt.Color
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.security.KeyPairGenerator
import java.security.Signature
import javax.imageio.IIOImage
import javax.imageio.ImageIO
import javax.imageio.ImageWriteParam
import kotlin.math.abs
import org.apache.pdfbox.Loader
import org.apache.pdfbox.rendering.PDFRenderer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class LibraryRulesTest {
  /** JPEG bytes of an image painted by rgb(x, y). */
  private fun jpeg(width: Int, height: Int, quality: Int = 90, rgb: (Int, Int) -> Int = { _, _ -> 0xff0000 }): ByteArray {
    val image = BufferedImage(width, height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until height) for (x in 0 until width) image.setRGB(x, y, rgb(x, y))
    val writer = ImageIO.getImageWritersByFormatName("jpeg").next()
    val output = ByteArrayOutputStream()
    ImageIO.createImageOutputStream(output).use { stream ->
      writer.output = stream
      // Explicit mode lets the quality argument, from 0 to 100, set the JPEG compression, so the
      // size follows quality.
      writer.write(null, IIOImage(image, null, null), writer.defaultWriteParam.apply { compressionMode = ImageWriteParam.MODE_EXPLICIT; compressionQuality = quality / 100f })
    }
    return output.toByteArray()
  }

  /**
   * The file is removed when the JVM exits, so repeated runs leave no pages behind.
   */
  private fun file(bytes: ByteArray) = File.createTempFile("page", ".jpg").apply { deleteOnExit(); writeBytes(bytes) }
  /**
   * True when each of the three 8-bit channels differs by less than 40, which allows for JPEG and
   * rendering error.
   */
  private fun near(rgb: Int, expected: Int) = (0..2).all { abs((rgb shr it * 8 and 255) - (expected shr it * 8 and 255)) < 40 }
  private fun box(box: ToolMath.Box) = listOf(box.x, box.y, box.width, box.height)

  @Test
  fun cropSizesTheBoxFromTheHeadOrTheFrame() {
    val head = FloatArray(100 * 100) { if (it / 100 in 20..79 && it % 100 in 40..59) 1f else 0f }
    // The head fills rows 20..79 and columns 40..59 of a 100 x 100 mask on a 1000 x 1000 frame.
    // The box keeps close to 7:9, since 351 / 452 ≈ 0.777.
    assertEquals(listOf(325, 155, 351, 452), box(ToolMath.crop(head, 100, 100, 1000, 1000, 7, 9)))
    val left = FloatArray(100 * 100) { if (it / 100 in 20..79 && it % 100 < 10) 1f else 0f }
    // With the head at the left edge, the box is clamped to x = 0 and shrinks, still near 7:9 at
    // 175 x 226.
    assertEquals(listOf(0, 177, 175, 226), box(ToolMath.crop(left, 100, 100, 1000, 1000, 7, 9)))
    // An empty mask gives the largest 7:9 box in the frame: 777 x 1000, with x = 112 from (1000 -
    // 777) / 2.
    assertEquals(listOf(112, 0, 777, 1000), box(ToolMath.crop(FloatArray(100 * 100), 100, 100, 1000, 1000, 7, 9)))
  }

  @Test
  fun inkBoundsPadsTheInkInsideTheImage() {
    val ink = IntArray(100 * 50) { if (it / 100 in 10..19 && it % 100 in 20..39) 0xff202020.toInt() else -1 }
    // 20 x 10 px of ink at (20, 10) grows to 24 x 12 at (18, 9).
    assertEquals(listOf(18, 9, 24, 12), box(ToolMath.inkBounds(ink, 100, 50)))
    val corner = IntArray(100 * 50) { if (it / 100 >= 40 && it % 100 < 10) 0xff000000.toInt() else -1 }
    // Ink in the bottom-left corner is clipped at the image's left and bottom edges, giving 11 x
    // 11 at (0, 39).
    assertEquals(listOf(0, 39, 11, 11), box(ToolMath.inkBounds(corner, 100, 50)))
    assertThrows(IllegalArgumentException::class.java) { ToolMath.inkBounds(IntArray(100 * 50) { -1 }, 100, 50) }
  }

  @Test
  fun searchFitsTheRangeByQualityShrinkOrPadding() {
    // The pixels come from a multiply-and-xor pattern, so they are noisy and the JPEG size clearly
    // grows with quality.
    val encoder = ToolMath.Encoder { width, height, quality -> jpeg(width, height, quality) { x, y -> (x * 73856093 xor y * 19349663) and 0xffffff } }
    val low = encoder.encode(80, 60, 20).size
    val top = encoder.encode(80, 60, 100).size
    // With the range capped halfway between the sizes at quality 20 and 100, the result is the
    // highest quality that fits: quality + 1 would exceed the cap.
    val fitted = ToolMath.search(80, 60, 0, (low + top) / 2, encoder)
    assertTrue(fitted.bytes.size <= (low + top) / 2 && encoder.encode(80, 60, fitted.quality + 1).size > (low + top) / 2 && !fitted.shrunk)
    // The minimum is above even quality 100, so the bytes are padded to exactly top * 2, with
    // quality and width unchanged.
    val padded = ToolMath.search(80, 60, top * 2, top * 3, encoder)
    assertEquals(listOf(top * 2, 100, 80), listOf(padded.bytes.size, padded.quality, ImageIO.read(padded.bytes.inputStream()).width))
    // The maximum is below even quality 20, so the width is reduced until the bytes fit, and the
    // reported width matches the decoded one.
    val shrunk = ToolMath.search(80, 60, 0, low / 2, encoder)
    assertTrue(shrunk.shrunk && shrunk.bytes.size <= low / 2 && ImageIO.read(shrunk.bytes.inputStream()).width == shrunk.width && shrunk.width < 80)
    // No width or quality brings this image under 100 bytes, so the search throws.
    assertThrows(IllegalArgumentException::class.java) { ToolMath.search(80, 60, 0, 100, encoder) }
  }

  @Test
  fun densityWritesOrAddsTheJfifDpi() {
    val source = jpeg(8, 8)
    // The bytes 13 to 17 of a JFIF APP0 segment are the units and the X and Y densities. Here
    // units 1 means dots per inch, and 1, 44 is 256 + 44 = 300.
    assertEquals(listOf(1, 1, 44, 1, 44), ToolMath.density(source, 300).slice(13..17).map { it.toInt() and 255 })
    // Keeps the 2-byte SOI and skips the segment after it, using its big-endian length at bytes 4
    // and 5, which counts from byte 4. This leaves a JPEG with no APP0.
    val bare = source.copyOf(2) + source.copyOfRange(4 + (source[4].toInt() and 255 shl 8 or (source[5].toInt() and 255)), source.size)
    val added = ToolMath.density(bare, 72)
    // Adding the segment grows the file by 18 bytes, the 2-byte marker plus its 16-byte length. 72
    // dpi fits in the low byte, and the image still decodes at 8 px wide.
    assertEquals(listOf(bare.size + 18, 1, 0, 72, 8), listOf(added.size, added[13].toInt(), added[14].toInt(), added[15].toInt(), ImageIO.read(added.inputStream()).width))
    // Four bytes that are not a JPEG are refused.
    assertThrows(IllegalArgumentException::class.java) { ToolMath.density(byteArrayOf(1, 2, 3, 4), 300) }
  }

  @Test
  fun cornersOfAMadePageMapOntoARectangle() {
    val page = BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB)
    page.createGraphics().apply { color = Color(40, 40, 40); fillRect(0, 0, 200, 150); color = Color.WHITE; fillPolygon(intArrayOf(30, 170, 160, 40), intArrayOf(20, 30, 130, 120), 4) }
    val corners = DocumentCorners.detect(page.getRGB(0, 0, 200, 150, null, 0, 200), 200, 150)!!
    // Finds the drawn white quadrilateral's corners within 4 px, in the order TL, TR, BR, BL.
    assertArrayEquals(doubleArrayOf(30.0, 20.0, 170.0, 30.0, 160.0, 130.0, 40.0, 120.0), corners, 4.0)
    val target = doubleArrayOf(0.0, 0.0, 99.0, 0.0, 99.0, 140.0, 0.0, 140.0)
    val matrix = DocumentCorners.homography(corners, target)
    // The homography must carry each detected corner onto its target corner within 1e-6.
    for (i in 0..3) assertArrayEquals(target.copyOfRange(i * 2, i * 2 + 2), DocumentCorners.map(matrix, corners[i * 2], corners[i * 2 + 1]), 1e-6)
    // An all-white image has no page edge, so detect returns null.
    assertNull(DocumentCorners.detect(IntArray(200 * 150) { -1 }, 200, 150))
  }

  @Test
  fun validWantsAFramedClockwiseLargeQuad() {
    // A quadrilateral that is clockwise in image coordinates, where y grows downward, lies inside
    // the frame and covers most of it is accepted.
    assertTrue(DocumentCorners.valid(doubleArrayOf(10.0, 10.0, 190.0, 10.0, 190.0, 140.0, 10.0, 140.0), 200, 150))
    listOf(
      doubleArrayOf(10.0, 10.0, 10.0, 140.0, 190.0, 140.0, 190.0, 10.0),
      doubleArrayOf(10.0, 10.0, 200.0, 10.0, 190.0, 140.0, 10.0, 140.0),
      doubleArrayOf(10.0, 10.0, 50.0, 10.0, 50.0, 50.0, 10.0, 50.0),
    ).forEach { assertFalse(DocumentCorners.valid(it, 200, 150)) }
    // Four points on one line cannot define a homography, so it throws.
    assertThrows(IllegalArgumentException::class.java) { DocumentCorners.homography(doubleArrayOf(0.0, 0.0, 1.0, 1.0, 2.0, 2.0, 3.0, 3.0), doubleArrayOf(0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0)) }
  }

  @Test
  fun pdfMathFitsAndCountsPixels() {
    // 100 x 50 scaled into 575 pt of width becomes 575 x 287.5, and is centred vertically at (842
    // - 287.5) / 2 = 277.25.
    assertArrayEquals(doubleArrayOf(10.0, 277.25, 575.0, 287.5), PdfMath.fit(100.0, 50.0, 595.0, 842.0, 10.0), 1e-9)
    // A page 20 pt wide with 10 pt margins leaves no room, so fit throws.
    assertThrows(IllegalArgumentException::class.java) { PdfMath.fit(100.0, 50.0, 20.0, 842.0, 10.0) }
    // An A4 width of 595.28 pt at 200 dpi gives 595.28 / 72 * 200 ≈ 1653.6, rounded up to 1654.
    assertEquals(1654, PdfMath.pixels(PdfMath.A4_WIDTH, 200))
    assertThrows(IllegalArgumentException::class.java) { PdfMath.pixels(100.0, 10) }
  }

  @Test
  fun pdfSearchLowersDpiThenTakesTheHighestQuality() {
    // A made-up size model of dpi² · quality / 10, so each choice below can be traced by hand.
    val size = PdfMath.Candidate { dpi, quality -> dpi.toLong() * dpi * quality / 10 }
    fun choice(limit: Long) = PdfMath.search(limit, size).let { "${it.dpi} ${it.quality} ${it.bytes}" }
    // A limit of 0 takes the top settings: 200² · 95 / 10 = 380000.
    assertEquals("200 95 380000", choice(0))
    // At 200 dpi, quality 50 gives exactly 200000, so dpi need not drop.
    assertEquals("200 50 200000", choice(200_000))
    // At 102 dpi, quality 28 gives 29131 and 29 would give 30171, over 30000.
    assertEquals("102 28 29131", choice(30_000))
    // No candidate fits within 10 bytes, so the search throws.
    assertThrows(IllegalArgumentException::class.java) { choice(10) }
  }

  @Test
  fun rasterPdfHasOnePageForEachJpeg() {
    val pages = listOf(
      PdfRasterWriter.Page(file(jpeg(60, 40)), 60, 40, PdfMath.A4_WIDTH, PdfMath.A4_HEIGHT),
      PdfRasterWriter.Page(file(jpeg(30, 50) { _, _ -> 0x0000ff }), 30, 50, 200.0, 100.0),
    )
    // The callback returns true here, so writing goes on; the false case below aborts with
    // IOException.
    val output = ByteArrayOutputStream().also { PdfRasterWriter.write(pages, it) { true } }
    Loader.loadPDF(output.toByteArray()).use { pdf ->
      assertArrayEquals(floatArrayOf(595.28f, 841.89f, 200f, 100f), pdf.pages.flatMap { listOf(it.mediaBox.width, it.mediaBox.height) }.toFloatArray(), 0.01f)
      // renderImage draws at 72 dpi, so pixel (100, 50) is the middle of the 200 x 100 page.
      assertTrue(near(PDFRenderer(pdf).renderImage(1).getRGB(100, 50), 0x0000ff))
    }
    assertThrows(IOException::class.java) { PdfRasterWriter.write(pages, ByteArrayOutputStream()) { false } }
  }

  @Test
  fun sheetPdfDrawsItsImagesIntoTheSelectedPages() {
    val red = file(jpeg(40, 20))
    val slots = listOf(listOf(SheetPdfWriter.Rect(10.0, 10.0, 100.0, 50.0, 0, true)), listOf(SheetPdfWriter.Rect(0.0, 0.0, 300.0, 200.0)))
    // The selection {1, 0} writes slots[1] as page 0 and slots[0] as page 1, so the full-page
    // image comes first.
    val single = ByteArrayOutputStream().also { SheetPdfWriter.write(red, it, 40, 20, 300.0, 200.0, slots, intArrayOf(1, 0)) { true } }
    Loader.loadPDF(single.toByteArray()).use { pdf ->
      assertEquals(listOf(300f, 200f).let { listOf(it, it) }, pdf.pages.map { listOf(it.mediaBox.width, it.mediaBox.height) })
      val (full, slot) = listOf(0, 1).map { PDFRenderer(pdf).renderImage(it) }
      // On the slotted page, (60, 35) lies inside the 100 x 50 rect at (10, 10) and is red, while
      // (200, 150) lies outside it and stays white.
      assertTrue(near(full.getRGB(200, 150), 0xff0000) && near(slot.getRGB(60, 35), 0xff0000) && near(slot.getRGB(200, 150), 0xffffff))
    }
    val halves = listOf(listOf(SheetPdfWriter.Rect(0.0, 0.0, 150.0, 200.0, 0), SheetPdfWriter.Rect(150.0, 0.0, 150.0, 200.0, 1)))
    val blue = file(jpeg(20, 20) { _, _ -> 0x0000ff })
    // Each rect's image index picks one of the two images, and a null selection writes the slot
    // pages in order.
    val two = ByteArrayOutputStream().also { SheetPdfWriter.write(arrayOf(red, blue), it, intArrayOf(40, 20), intArrayOf(20, 20), 300.0, 200.0, halves, null) { true } }
    Loader.loadPDF(two.toByteArray()).use { pdf -> PDFRenderer(pdf).renderImage(0).let { assertTrue(near(it.getRGB(75, 100), 0xff0000) && near(it.getRGB(225, 100), 0x0000ff)) } }
    // With only one image, the rect that asks for image 1 makes the write fail with IOException.
    assertThrows(IOException::class.java) { SheetPdfWriter.write(red, ByteArrayOutputStream(), 40, 20, 300.0, 200.0, halves, null) { true } }
  }

  /**
   * A new key pair per test instance, so only codes signed by this test verify against
   * raw(keys.public).
   */
  private val keys = KeyPairGenerator.getInstance("Ed25519").generateKeyPair()
  /**
   * An X.509-encoded Ed25519 public key ends with the 32 raw key bytes, which is what read takes.
   */
  private fun raw(key: java.security.PublicKey) = key.encoded.copyOfRange(key.encoded.size - 32, key.encoded.size)

  /** A code signed with the test's own key: "PS1" + Crockford base32 of the record and its signature. */
  private fun code(kind: Int, expiry: Int, installId: String, name: String = ""): String {
    // The record holds header bytes and a big-endian two-byte expiry, then the first 8 bytes of a
    // SHA-512 of the install id, then a length-prefixed name.
    val record = byteArrayOf(1, 1, kind.toByte(), 0, 0, 0x30, 0x39, 0, 0, (expiry shr 8).toByte(), expiry.toByte()) +
      LicenseVerifier.sha512("PhotoSetu|1|$installId".toByteArray()).copyOf(8) + byteArrayOf(name.length.toByte()) + name.toByteArray()
    val signed = record + Signature.getInstance("Ed25519").run { initSign(keys.private); update(record); sign() }
    // The signed bytes become a bit string padded with zeros to a multiple of 5.
    val bits = signed.joinToString("") { (it.toInt() and 255).toString(2).padStart(8, '0') }.let { it.padEnd((it.length + 4) / 5 * 5, '0') }
    // Each 5-bit group indexes the 32-character alphabet, which has no I, L, O or U.
    return "PS1" + bits.chunked(5).joinToString("") { "0123456789ABCDEFGHJKMNPQRSTVWXYZ"[it.toInt(2)].toString() }
  }

  @Test
  fun deviceIdAndHex() {
    // The device id is PS- followed by three groups of four characters from the same alphabet.
    val id = LicenseVerifier.deviceId("5f3c2a9e8b7d6c41")
    assertTrue(Regex("PS-[0-9A-HJKMNP-TV-Z]{4}(-[0-9A-HJKMNP-TV-Z]{4}){2}").matches(id))
    // Changing one character of the input changes the id.
    assertNotEquals(id, LicenseVerifier.deviceId("5f3c2a9e8b7d6c42"))
    // Hex digits are read in either case: "0a" is 10 and "FF" is -1 as a signed byte.
    assertArrayEquals(byteArrayOf(10, -1), LicenseVerifier.hex("0aFF"))
    // An odd length and non-hex characters are both refused.
    listOf("abc", "zz").forEach { assertThrows(IllegalArgumentException::class.java) { LicenseVerifier.hex(it) } }
  }

  @Test
  fun readChecksSignatureDeviceAndTrialEnd() {
    // Reads against key version 1 and device-a, at time 10 unless the caller gives another.
    fun read(code: String, now: Long = 10, key: ByteArray = raw(keys.public)) = LicenseVerifier.read(code, key, 1, "device-a", now)
    // A lower-case code is still accepted, and the kind, license and name come back from the
    // record.
    read(code(2, 0, "device-a", "Asha").lowercase()).let { assertEquals(listOf(true, 2, 12345L, "Asha"), listOf(it.valid, it.kind, it.license, it.name)) }
    // A different public key fails the signature check.
    assertEquals("Code is not genuine or was mistyped.", read(code(2, 0, "device-a"), key = raw(KeyPairGenerator.getInstance("Ed25519").generateKeyPair().public)).reason)
    assertEquals("This code was made for a different device ID.", read(code(2, 0, "device-b")).reason)
    val trial = code(1, 10, "device-a")
    assertTrue(read(trial).valid)
    // The trial is still valid at its expiry of 10 and ends at 11, so the expiry value itself
    // counts as within the trial.
    read(trial, now = 11).let { assertEquals(listOf(false, "Trial ended.", 10), listOf(it.valid, it.reason, it.expiry)) }
  }
}
