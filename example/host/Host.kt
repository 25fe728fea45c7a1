// The host's part, as the Expo app on a phone does it, under Robolectric: a host activity and the
// AppContext, every module of expo-module.config.json loaded and created, each call awaited while
// the main looper runs, and the system screens that a call opens answered with what the user
// chooses.
package host

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.hardware.Camera
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.Settings
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.offlineperson.QrScannerActivity
import host.stubs.DocumentStorage
import host.stubs.ShadowPrintManager
import java.io.File
import java.util.concurrent.ExecutionException
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera

class Host(val onEvent: (String) -> Unit = {}) {
  val application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val cache: File = application.cacheDir
  val files: File = application.filesDir
  val context = AppContext(application, activity, files) { module, name, body -> onEvent("event $module.$name: ${JSONObject.wrap(body)}") }

  init {
    Settings.Secure.putString(application.contentResolver, Settings.Secure.ANDROID_ID, "5f3c2a9e8b7d6c41")
    DocumentStorage.install(File("/"))
  }

  /** Loads every module that expo-module.config.json lists and runs its OnCreate. */
  fun loadAll(): List<String> {
    val modules = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    return (0 until modules.length()).map { context.load(Class.forName(modules.getString(it)).getDeclaredConstructor().newInstance() as Module) }
  }

  /**
   * Closes the app and starts it again: OnDestroy, then every module anew with its OnCreate, the
   * folders kept. Gives the files then in cache and files, once the start-up recovery has deleted.
   */
  fun restart(): List<String> {
    context.destroy()
    loadAll()
    Thread.getAllStackTraces().keys.filter { it.name == "cache-recovery" }.forEach { it.join() }
    return listOf(cache, files).flatMap { folder -> folder.walk().filter { it.isFile }.map { it.relativeTo(application.dataDir).path } }.sorted()
  }

  /** Puts the text on the clipboard as a plain-text clip, as a user copying it does. */
  fun clip(text: String) =
    (application.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).setPrimaryClip(ClipData.newPlainText("", text))

  /**
   * Calls module.function and waits for its result, answering a screen it opens with choose:
   * files for the open-document picker (none cancels it), a folder for the save pickers or the
   * print spooler, an image that the QR scanner's camera sees. Without choose a screen stays open.
   */
  fun call(module: String, function: String, args: List<Any?>, choose: List<String>? = null): Any? {
    if (module == "Host" && function == "restart") return restart()
    choose?.firstOrNull()?.let { ShadowPrintManager.folder = File(it) }
    val future = context.call(module, function, args)
    val deadline = System.currentTimeMillis() + 300_000
    while (!future.isDone && System.currentTimeMillis() < deadline) {
      shadowOf(Looper.getMainLooper()).idle()
      if (choose != null) shadowOf(activity).nextStartedActivityForResult?.let { answer(it.intent, it.requestCode, choose) }
      Thread.sleep(2)
    }
    return try { future.get(1, java.util.concurrent.TimeUnit.MILLISECONDS) } catch (error: ExecutionException) { throw error.cause!! }
  }

  private fun answer(intent: Intent, code: Int, choose: List<String>) {
    val documents = choose.map { DocumentsContract.buildDocumentUri(DocumentStorage.AUTHORITY, File(it).canonicalPath) }
    val (resultCode, data) = when {
      intent.component?.className == QrScannerActivity::class.java.name -> scan(intent, choose.firstOrNull())
      choose.isEmpty() -> Activity.RESULT_CANCELED to null
      intent.action == Intent.ACTION_OPEN_DOCUMENT -> Activity.RESULT_OK to Intent().apply {
        if (documents.size == 1) data = documents[0]
        else clipData = ClipData.newRawUri("", documents[0]).also { clip -> documents.drop(1).forEach { clip.addItem(ClipData.Item(it)) } }
      }
      intent.action == Intent.ACTION_OPEN_DOCUMENT_TREE ->
        Activity.RESULT_OK to Intent().setData(DocumentsContract.buildTreeDocumentUri(DocumentStorage.AUTHORITY, File(choose[0]).canonicalPath))
      intent.action == Intent.ACTION_CREATE_DOCUMENT -> {
        val created = File(choose[0], intent.getStringExtra(Intent.EXTRA_TITLE) ?: "Document").also { it.createNewFile() }
        Activity.RESULT_OK to Intent().setData(DocumentsContract.buildDocumentUri(DocumentStorage.AUTHORITY, created.canonicalPath))
      }
      else -> Activity.RESULT_CANCELED to null
    }
    context.onActivityResult(activity, OnActivityResultPayload(code, resultCode, data))
  }

  /** Runs the QR scanner with a back camera that sees the image (none: back is pressed). */
  @Suppress("DEPRECATION")
  private fun scan(intent: Intent, image: String?): Pair<Int, Intent?> {
    ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_BACK })
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    val controller = Robolectric.buildActivity(QrScannerActivity::class.java, intent).setup()
    val scanner = controller.get()
    val camera = scanner.camera
    if (image == null || camera == null) scanner.onBackPressed() else {
      val size = camera.parameters.previewSize
      val frame = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(image), size.width, size.height, true)
      val pixels = IntArray(size.width * size.height).also { frame.getPixels(it, 0, size.width, 0, 0, size.width, size.height) }
      // NV21: the Y plane (luminance), then neutral chroma.
      val nv21 = ByteArray(pixels.size * 3 / 2) { index -> if (index >= pixels.size) 128.toByte() else pixels[index].let { ((it shr 16 and 255) * 299 + (it shr 8 and 255) * 587 + (it and 255) * 114) / 1000 }.toByte() }
      shadowOf(camera).invokePreviewCallback(nv21)
    }
    val result = shadowOf(scanner).resultCode to shadowOf(scanner).resultIntent
    controller.pause().stop().destroy()
    return result
  }
}
