/*
 * Runs a set of asynchronous image tools for an Expo module: it finds card corners on a downscaled
 * image, straightens a card into a fixed 1011x638 PNG, builds a one-page PDF sheet of card copies,
 * enhances an image into a clean PNG plus a JPEG, and copies an image into a handoff folder. Every
 * call carries an identity string that ties cancellation to its work. `cancel` adds the identity
 * to a shared concurrent set, `release` removes it, and `OnDestroy` sets a volatile flag. The
 * tools call `checkActive` between steps and pass `active` into long-running helpers as a
 * callback. Inputs must be `file:` URIs of existing files under the app cache. Outputs go to a
 * per-identity cache folder, and the `finally` blocks delete partial files when a tool fails.
 */
package expo.modules.offlineperson

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.net.Uri

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONArray
import org.json.JSONObject

class AdvancedToolsModule : Module() {
  /**
   * Shared counter added to every output name, so two files created in the same millisecond still
   * get different names.
   */
  private val sequence = AtomicInteger()
  /**
   * Volatile so that running tools see the flag set by `OnDestroy`.
   */
  @Volatile private var destroyed = false
  /**
   * Identities marked by `cancel`; it is a concurrent set because `cancel` and `release` can
   * change it while async tools are reading it.
   */
  private val cancelled = ConcurrentHashMap.newKeySet<String>()

  override fun definition() = ModuleDefinition {
    Name("AdvancedTools")
    AsyncFunction("detectCard") { uri: String, identity: String ->
      memoryChecked { detectCard(uri, identity) }
    }
    AsyncFunction("rectifyCard") { uri: String, corners: String, identity: String ->
      memoryChecked { rectifyCard(uri, corners, identity) }
    }
    AsyncFunction("cardPdf") { front: String, back: String, copies: Int, paper: Boolean, identity: String ->
      memoryChecked { cardPdf(front, back, copies, paper, identity) }
    }
    // `enhance` is not wrapped in `memoryChecked`; it turns `OutOfMemoryError` into its own
    // full-resolution message.
    AsyncFunction("enhance") { uri: String, strength: Int, edgeProtect: Boolean, identity: String ->
      try { enhance(uri, strength, edgeProtect, identity) } catch (error: OutOfMemoryError) {
        throw IllegalStateException(
          "Not enough memory for full-resolution enhancement. Choose a smaller image.",
          error
        )
      }
    }
    AsyncFunction("handoff") { enhanced: String, identity: String ->
      handoff(enhanced, identity)
    }
    // Only marks the identity; work stops at its next `checkActive` or `active` check, and the
    // identity stays cancelled until `release`.
    Function("cancel") { identity: String ->
      cancelled.add(identity)
      Unit
    }
    Function("release") { identity: String ->
      cancelled.remove(identity)
      Unit
    }
    OnDestroy { destroyed = true; cancelled.clear() }
  }

  /**
   * The image is decoded with its long side at most 600 px, e.g. 1200x800 gives sample 2 and a
   * 600x400 bitmap. When the image is under 4 px on a side or detection returns null, the full
   * frame is returned with `detected` false.
   */
  private fun detectCard(uri: String, identity: String): Map<String, Any> {
    checkActive(identity)
    val source = decode(uri, 600)
    return try {
      val width = source.width
      val height = source.height
      val packed = IntArray(width * height)
      source.getPixels(packed, 0, width, 0, 0, width, height)
      val detected = if (width >= 4 && height >= 4) {
        DocumentCorners.detect(packed, width, height)
      } else {
        null
      }
      // Corners are normalised to 0..1 against the last pixel index of each axis.
      val corners = detected?.mapIndexed { index, value ->
        value / ((if (index % 2 == 0) width else height) - 1)
      }
        ?: listOf(0.0, 0.0, 1.0, 0.0, 1.0, 1.0, 0.0, 1.0)
      // Checked again after detection so that a cancelled call does not return its result.
      checkActive(identity)
      mapOf("corners" to corners, "detected" to (detected != null))
    } finally { source.recycle() }
  }

  private fun rectifyCard(uri: String, cornerJson: String, identity: String): Map<String, Any> {
    checkActive(identity)
    // The length cap is applied before parsing, so an oversized string is rejected without
    // building a JSONArray.
    if (cornerJson.length > 1_024) throw IllegalArgumentException("Invalid card corners")
    val values = JSONArray(cornerJson)
    if (values.length() != 8) throw IllegalArgumentException("Four corners are required")
    val ratios = DoubleArray(8) { values.getDouble(it) }
    if (!CardMath.validCorners(ratios)) {
      throw IllegalArgumentException("Place four corners around the card without crossing edges")
    }
    val source = decode(uri, 2_400)
    var corrected: Bitmap? = null
    var output: File? = null
    var keepOutput = false
    try {
      // Ratios become pixel positions on the decoded bitmap (possibly downsampled to 2400 px)
      // using the same last-index rule as `detectCard`, e.g. 0.5 on width 2001 gives 1000.
      val sourceCorners = FloatArray(8) { index ->
        (ratios[index] * ((if (index % 2 == 0) source.width else source.height) - 1)).toFloat()
      }
      val targetRight = (1011 - 1).toFloat()
      val targetBottom = (638 - 1).toFloat()
      // Destination corners are ordered top-left, top-right, bottom-right, bottom-left, so the
      // input ratios must follow that order for the card to come out upright.
      val destination = floatArrayOf(
        0f, 0f, targetRight, 0f, targetRight, targetBottom, 0f, targetBottom
      )
      val transform = Matrix()
      if (!transform.setPolyToPoly(sourceCorners, 0, destination, 0, 4)) {
        throw IllegalStateException("The card corners could not be corrected")
      }
      corrected = Bitmap.createBitmap(
        1011,
        638,
        Bitmap.Config.ARGB_8888
      )
      // The white fill shows wherever the transformed source does not cover the output.
      Canvas(corrected).apply {
        drawColor(Color.WHITE)
        drawBitmap(source, transform, Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG))
      }
      checkActive(identity)
      output = nextFile(identity, "card", "png")
      FileOutputStream(output).use { stream ->
        if (!corrected.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
          throw IllegalStateException("Could not prepare the card")
        }
      }
      checkActive(identity)
      // Set only after the last cancellation check; otherwise the `finally` block deletes the
      // written PNG.
      keepOutput = true
      return image(output, 1011, 638)
    } finally {
      source.recycle()
      corrected?.recycle()
      if (!keepOutput) output?.delete()
    }
  }

  /**
   * Both sides must be exactly 1011x638, the size `rectifyCard` produces. Placement rows are read
   * as x, y, width, height and image index, with the first four converted by `CardMath.points`
   * like the 210 by 297 page size.
   */
  private fun cardPdf(front: String, back: String, copies: Int, paper: Boolean, identity: String): Map<String, Any> {
    checkActive(identity)
    val placement = CardMath.layout(copies)
    val watermarked = NativeLicense(context).watermark()
    val imageFiles = mutableListOf<File>()
    val preparedImages = mutableListOf<File>()
    var output: File? = null
    var success = false
    try {
      // `imageFiles` records every created file for cleanup, while `preparedImages` holds only
      // files fully written and checked; side 0 is the front and side 1 the back.
      listOf(front, back).forEachIndexed { side, uri ->
        val bitmap = decode(uri)
        try {
          if (bitmap.width != 1011 || bitmap.height != 638) {
            throw IllegalArgumentException("Prepare both card sides before making the sheet")
          }
          // The watermark is drawn into the bitmap before JPEG encoding, so the saved file carries
          // it.
          if (watermarked) ToolWatermark.draw(bitmap)
          val file = nextFile(
            identity,
            "card-${if (side == 0) "front" else "back"}",
            "jpg"
          )
          imageFiles += file
          jpeg300(bitmap, file)
          if (watermarked) NativeOutputWatermark.remember(file)
          checkActive(identity)
          preparedImages += file
        } finally {
          bitmap.recycle()
        }
      }
      // `it[4]` indexes `preparedImages`, so 0 means front and 1 means back.
      val rectangles = placement.map {
        SheetPdfWriter.Rect(
          CardMath.points(it[0]), CardMath.points(it[1]), CardMath.points(it[2]),
          CardMath.points(it[3]), it[4].toInt(), true
        )
      }
      val pageWidth = CardMath.points(210.0)
      val pageHeight = CardMath.points(297.0)
      val widths = intArrayOf(1011, 1011)
      val heights = intArrayOf(638, 638)
      output = nextFile(identity, "id-card", "pdf")
      // The writer receives `active` as a callback so it can stop when the identity is cancelled.
      BufferedOutputStream(FileOutputStream(output), 8_192).use { stream ->
        SheetPdfWriter.write(
          preparedImages.toTypedArray(),
          stream,
          widths,
          heights,
          pageWidth,
          pageHeight,
          listOf(rectangles),
          null,
          { active(identity) }
        )
      }
      if (watermarked) NativeOutputWatermark.remember(output)
      val placements = rectangles.map {
        mapOf(
          "x" to it.x,
          "y" to it.y,
          "width" to it.width,
          "height" to it.height,
          "imageIndex" to it.imageIndex,
          "cutLines" to true
        )
      }
      // The print plan repeats the page size, image sizes and placements as JSON for a printing
      // step.
      val printPlan = JSONObject()
        .put("widthPoints", pageWidth)
        .put("heightPoints", pageHeight)
        .put("imageWidth", 1011)
        .put("imageHeight", 638)
        .put("images", JSONArray(widths.indices.map {
          mapOf("width" to widths[it], "height" to heights[it])
        }))
        .put("pages", JSONArray(listOf(placements)))
      checkActive(identity)
      success = true
      val previewUris = preparedImages.map { Uri.fromFile(it).toString() }
      // `before` is the combined size of the two input files, for comparison with the PDF's
      // `bytes`.
      return mapOf(
        "files" to listOf(artifact(output, 0, 0)),
        "pages" to 1,
        "bytes" to output.length(),
        "before" to local(front).length() + local(back).length(),
        "dpi" to 300,
        "quality" to 95,
        "edgesFound" to true,
        "previews" to previewUris,
        "print" to mapOf(
          "uri" to Uri.fromFile(output).toString(),
          "images" to previewUris,
          "plan" to printPlan.toString()
        )
      )
    } finally {
      // Files are removed only on failure; on success they stay for the returned URIs.
      if (!success) {
        imageFiles.forEach { it.delete() }
        output?.delete()
      }
    }
  }

  /**
   * The source bitmap is recycled as soon as its pixels are copied, so it and the output bitmap
   * are not held at the same time.
   */
  private fun enhance(uri: String, strength: Int, edgeProtect: Boolean, identity: String): Map<String, Any> {
    checkActive(identity)
    var source: Bitmap? = null
    var enhanced: Bitmap? = null
    val exportFiles = mutableListOf<File>()
    var success = false
    try {
      source = decode(uri)
      val watermarked = NativeLicense(context).watermark()
      val width = source.width
      val height = source.height
      val pixels = IntArray(width * height)
      source.getPixels(pixels, 0, width, 0, 0, width, height)
      val enhancedPixels = EnhanceMath.enhance(pixels, width, height, strength) { active(identity) }
      source.recycle()
      source = null
      enhanced = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
      enhanced.setPixels(enhancedPixels, 0, width, 0, 0, width, height)
      // The PNG is written before the watermark is drawn, so `clean` is unwatermarked and only the
      // JPEG carries the mark.
      val transferFile = nextFile(identity, "enhance-source", "png")
      exportFiles += transferFile
      FileOutputStream(transferFile).use { stream ->
        if (!enhanced.compress(Bitmap.CompressFormat.PNG, 100, stream)) {
          throw IllegalStateException("Could not prepare enhanced image")
        }
      }
      checkActive(identity)
      if (watermarked) ToolWatermark.draw(enhanced)
      val output = nextFile(identity, "enhance", "jpg")
      exportFiles += output
      jpeg300(enhanced, output)
      if (watermarked) NativeOutputWatermark.remember(output)
      checkActive(identity)
      success = true
      return mapOf(
        "clean" to image(transferFile, width, height),
        "file" to artifact(output, width, height)
      )
    } finally {
      source?.recycle()
      enhanced?.recycle()
      if (!success) exportFiles.forEach { it.delete() }
    }
  }

  /**
   * Copies the file into a folder fixed per identity. Because `mkdirs` returns false when the
   * folder already exists, a second handoff under the same identity fails until that folder is
   * gone.
   */
  private fun handoff(uri: String, identity: String): Map<String, Any> {
    checkActive(identity)
    val sourceFile = local(uri)
    // Reading bounds first rejects a non-image before copying and supplies the dimensions that are
    // returned.
    val bounds = bounds(sourceFile)
    val folder = File(context.cacheDir, "photosetu-enhance-handoff/$identity")
    if (!folder.mkdirs()) throw IllegalStateException("Could not prepare a new editor image")
    var complete = false
    try {
      val transferFile = File(folder, "source.png")
      sourceFile.inputStream().buffered().use { input ->
        transferFile.outputStream().buffered().use { output ->
          val buffer = ByteArray(32_768)
          while (true) {
            // Cancellation is checked before each chunk of up to 32 KB.
            checkActive(identity)
            val count = input.read(buffer)
            if (count < 0) break
            output.write(buffer, 0, count)
          }
        }
      }
      checkActive(identity)
      complete = true
      return image(transferFile, bounds.outWidth, bounds.outHeight)
    } finally {
      // On failure the whole identity folder is removed, including a partial `source.png`.
      if (!complete) folder.deleteRecursively()
    }
  }
  private fun <T> memoryChecked(operation: () -> T): T {
    return try {
      operation()
    } catch (error: OutOfMemoryError) {
      throw IllegalStateException(
        "Not enough memory for this tool. Choose a smaller image.",
        error
      )
    }
  }

  /**
   * `sample` doubles until the long side fits `maximum`; with no maximum it stays 1. The pixel
   * count is then limited by available heap divided by 28, e.g. a 4000x3000 image (12 MP) needs
   * more than 336 MB free.
   */
  private fun decode(uri: String, maximum: Int? = null): Bitmap {
    val file = local(uri)
    val bounds = bounds(file)
    var sample = 1
    maximum?.let {
      while (maxOf(bounds.outWidth, bounds.outHeight) / sample > it) sample *= 2
    }
    // Converting to Long before multiplying keeps large dimensions from overflowing Int.
    val resultPixels = bounds.outWidth.toLong() / sample * (bounds.outHeight / sample)
    val runtime = Runtime.getRuntime()
    val availableMemory = runtime.maxMemory() -
      (runtime.totalMemory() - runtime.freeMemory())
    // Cap at 24 megapixels and at a share of the heap that is still free.
    if (
      resultPixels > minOf(24_000_000L, availableMemory / 28)
    ) {
      throw IllegalArgumentException(
        "Not enough safe memory for this image. Choose a smaller image."
      )
    }
    val options = BitmapFactory.Options().apply {
      inSampleSize = sample
      inPreferredConfig = Bitmap.Config.ARGB_8888
      inMutable = true
    }
    return BitmapFactory.decodeFile(file.path, options)
      ?: throw IllegalArgumentException("The image could not be decoded")
  }

  /**
   * With `inJustDecodeBounds` only the header is read; unreadable files leave `outWidth` or
   * `outHeight` non-positive and are rejected.
   */
  private fun bounds(file: File): BitmapFactory.Options {
    val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    BitmapFactory.decodeFile(file.path, options)
    if (options.outWidth <= 0 || options.outHeight <= 0) {
      throw IllegalArgumentException("The image could not be read")
    }
    return options
  }

  /**
   * The canonical path resolves `..` and symlinks before the prefix test. The trailing separator
   * stops a sibling such as a `cache2` directory from matching, and the target must be an existing
   * regular file.
   */
  private fun local(uri: String): File {
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "file") throw IllegalArgumentException("A prepared on-device image is required")
    val file = File(requireNotNull(parsed.path)).canonicalFile
    val prefix = context.cacheDir.canonicalPath + File.separator
    if (!file.path.startsWith(prefix) || !file.isFile) {
      throw IllegalArgumentException("Prepared cache image is unavailable")
    }
    return file
  }

  /**
   * The JPEG is built in memory at quality 95 and passed through `ToolMath.dpi300` before being
   * written.
   */
  private fun jpeg300(bitmap: Bitmap, file: File) {
    val output = ByteArrayOutputStream()
    if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, output)) {
      throw IllegalStateException("Could not encode JPEG")
    }
    file.writeBytes(ToolMath.dpi300(output.toByteArray()))
  }

  /**
   * Adds fixed `quality` 95 and `shrunk` false to the basic image map.
   */
  private fun artifact(file: File, width: Int, height: Int) =
    image(file, width, height) + mapOf("name" to file.name, "bytes" to file.length(), "quality" to 95, "shrunk" to false)

  private fun image(file: File, width: Int, height: Int) = mapOf(
    "uri" to Uri.fromFile(file).toString(),
    "width" to width,
    "height" to height
  )

  /**
   * `mkdirs` returns false for an existing folder, so the `isDirectory` test accepts a folder that
   * is already there.
   */
  private fun folder(identity: String): File {
    checkActive(identity)
    return File(context.cacheDir, "photosetu-exports/$identity").also {
      if (!it.mkdirs() && !it.isDirectory) throw IllegalStateException("Could not create tool cache")
    }
  }

  /**
   * Names look like `PhotoSetu-card-<millis>-7.png`, using the shared counter.
   */
  private fun nextFile(identity: String, kind: String, extension: String): File {
    return File(folder(identity), "PhotoSetu-$kind-${System.currentTimeMillis()}-${sequence.incrementAndGet()}.$extension")
  }

  private fun active(identity: String) = !destroyed && !cancelled.contains(identity)

  /**
   * The identity is validated before any use, because it becomes part of cache paths. The pattern
   * allows no slashes or dots, so `tools-abc-1` passes and `tools-../x` is rejected.
   */
  private fun checkActive(identity: String) {
    if (!identity.matches(Regex("tools-[A-Za-z0-9-]{1,70}"))) {
      throw IllegalArgumentException("Invalid tool identity")
    }
    if (!active(identity)) throw IllegalStateException("Tool cancelled")
  }
  /**
   * Throws when the React context is gone, before any file path is built.
   */
  private val context: Context get() = requireNotNull(appContext.reactContext) { "Open PhotoSetu before using tools" }
}
