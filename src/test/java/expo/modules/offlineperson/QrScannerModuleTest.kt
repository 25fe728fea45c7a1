/*
 * Tests the LocalQrScanner module and QrDecoder. A scan resolves to a map whose status is scanned
 * with data, cancelled, or failed with an error. A second scan while one is open is refused, and
 * the decoder returns null for frames it cannot read. The two scan tests give host.call a list of
 * image paths as a further argument: one QR image is read, and an empty list ends cancelled. The
 * permission test builds QrScannerActivity itself and feeds its result back through
 * onActivityResult.
 */
package expo.modules.offlineperson

import android.Manifest
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Looper
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import expo.modules.kotlin.events.OnActivityResultPayload
import host.Host
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class QrScannerModuleTest {
  private val host = Host().also { it.context.load(QrScannerModule()) }

  /** Starts a scan and idles until the scanner activity is asked for. */
  private fun start() = host.context.call("LocalQrScanner", "scan", listOf()).also {
    // peek leaves the recorded request in place, so callers can still take it with
    // nextStartedActivityForResult.
    while (shadowOf(host.activity).peekNextStartedActivityForResult() == null) shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun scanReadsTheCodeTheCameraSees() {
    val matrix = QRCodeWriter().encode("PSPAIR|hello", BarcodeFormat.QR_CODE, 240, 240)
    val image = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.WHITE) }
    // A 240 by 240 code drawn 40 px from the left, centring it in a 320 by 240 white frame.
    for (y in 0 until 240) for (x in 0 until 240) if (matrix[x, y]) image.setPixel(x + 40, y, Color.BLACK)
    val file = File(host.cache, "qr.png").apply { outputStream().use { image.compress(Bitmap.CompressFormat.PNG, 100, it) } }
    assertEquals(mapOf("status" to "scanned", "data" to "PSPAIR|hello"), host.call("LocalQrScanner", "scan", listOf(), listOf(file.path)))
  }

  @Test
  fun closingWithoutResultIsCancelled() {
    assertEquals(mapOf("status" to "cancelled"), host.call("LocalQrScanner", "scan", listOf(), listOf()))
  }

  @Test
  fun refusedPermissionFails() {
    val scan = start()
    val started = shadowOf(host.activity).nextStartedActivityForResult
    shadowOf(host.application).denyPermissions(Manifest.permission.CAMERA)
    // Builds the scanner from the exact intent the module started, with camera permission denied.
    val scanner = Robolectric.buildActivity(QrScannerActivity::class.java, started.intent).setup().get()
    // Answers the permission request with the request code the activity used, marked denied.
    scanner.onRequestPermissionsResult(shadowOf(scanner).lastRequestedPermission.requestCode, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
    // Hands the scanner's result code and intent back to the module, as the system would on close.
    host.context.onActivityResult(host.activity, OnActivityResultPayload(started.requestCode, shadowOf(scanner).resultCode, shadowOf(scanner).resultIntent))
    // Pumps the main looper until the future completes.
    while (!scan.isDone) shadowOf(Looper.getMainLooper()).idle()
    val result = scan.get() as Map<*, *>
    assertEquals("failed", result["status"])
    assertTrue((result["error"] as String).isNotEmpty())
  }

  @Test
  fun secondScanWhileOneIsOpenIsRefused() {
    start()
    // The first scan is still open, so this one throws IllegalStateException with exactly this
    // message.
    assertEquals("Scanner already open", assertThrows(IllegalStateException::class.java) { host.call("LocalQrScanner", "scan", listOf()) }.message)
  }

  @Test
  fun decoderFindsNothingInBlankOrBadFrames() {
    // An all-white frame of 0xFF bytes holds no code.
    assertNull(QrDecoder.decode(ByteArray(64 * 48) { -1 }, 64, 48))
    // Zero width, a buffer shorter than 64 by 48, and sizes far beyond the buffer each give null
    // rather than an exception.
    assertNull(QrDecoder.decode(ByteArray(64 * 48), 0, 48))
    assertNull(QrDecoder.decode(ByteArray(100), 64, 48))
    assertNull(QrDecoder.decode(ByteArray(100), 2000, 1001))
  }
}
