package expo.modules.offlineperson

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.hardware.Camera
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

/**
 * Full-screen back-camera preview that decodes each frame's luminance with QrDecoder. It finishes
 * with RESULT_OK and "qr" on the first text, or with "error" and a message; back closes it with
 * no result.
 */
@Suppress("DEPRECATION")
class QrScannerActivity : Activity(), Camera.PreviewCallback, SurfaceHolder.Callback {
  internal var camera: Camera? = null
  private var surface: SurfaceHolder? = null

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(SurfaceView(this).also { it.holder.addCallback(this) })
    if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
      requestPermissions(arrayOf(Manifest.permission.CAMERA), PERMISSION)
    }
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
    if (requestCode != PERMISSION) return
    if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) open() else fail("Camera permission is needed to scan the QR code.")
  }

  override fun onResume() {
    super.onResume()
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) open()
  }

  // The camera is released whenever the scanner leaves the screen.
  override fun onPause() {
    camera?.apply { setPreviewCallback(null); stopPreview(); release() }
    camera = null
    super.onPause()
  }

  private fun open() {
    if (camera != null || isFinishing) return
    val info = Camera.CameraInfo()
    val back = (0 until Camera.getNumberOfCameras()).firstOrNull { Camera.getCameraInfo(it, info); info.facing == Camera.CameraInfo.CAMERA_FACING_BACK }
    camera = try { back?.let { Camera.open(it) } } catch (_: RuntimeException) { null }
    val opened = camera ?: return fail("Could not open the camera.")
    // The scanner is held in portrait, so the preview turns by the sensor's mounting angle.
    opened.setDisplayOrientation(info.orientation)
    opened.setPreviewCallback(this)
    surface?.let { start(it) }
  }

  private fun start(holder: SurfaceHolder) {
    camera?.apply { setPreviewDisplay(holder); startPreview() }
  }

  override fun surfaceCreated(holder: SurfaceHolder) { surface = holder; start(holder) }

  override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

  override fun surfaceDestroyed(holder: SurfaceHolder) { surface = null }

  // An NV21 frame starts with its Y plane, the luminance at the preview size.
  override fun onPreviewFrame(data: ByteArray, camera: Camera) {
    if (isFinishing) return
    val size = camera.parameters.previewSize
    val text = QrDecoder.decode(data, size.width, size.height) ?: return
    setResult(RESULT_OK, Intent().putExtra("qr", text))
    finish()
  }

  private fun fail(message: String) {
    setResult(RESULT_CANCELED, Intent().putExtra("error", message))
    finish()
  }

  private companion object {
    const val PERMISSION = 1
  }
}
