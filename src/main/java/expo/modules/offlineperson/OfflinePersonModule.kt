/*
 * Exposes a native module that separates a person from an on-device photo and later replaces the
 * background with a solid colour. "segment" decodes a reduced copy of a cache-dir image, runs the
 * selfie segmenter on a grey-padded square, refines the mask, and writes it to a binary cache
 * file. "composite" reads that file back, checks it against the source's dimensions, and blends
 * every full-resolution pixel with the chosen colour into a PNG. Both calls are keyed by a job id:
 * "cancel" marks the id, checkActive polls it between steps, and each call removes the id when it
 * ends. "commitFinalJob" separately checks a pending saved-job directory and renames it into
 * place.
 */
package expo.modules.offlineperson

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.print.PrintManager
import com.google.mediapipe.framework.image.BitmapImageBuilder
import com.google.mediapipe.framework.image.ByteBufferExtractor
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import com.google.mediapipe.tasks.vision.imagesegmenter.ImageSegmenter
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteOrder
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

class OfflinePersonModule : Module() {
  /**
   * Ids marked by "cancel". A job already running stops at its next checkActive. A job not yet
   * started fails at validate. The id is removed by "release" or by the finally block of "segment"
   * or "composite".
   */
  private val cancelled = ConcurrentHashMap.newKeySet<String>()
  /**
   * Set once by OnDestroy and never reset. After that, checkActive throws for every id.
   */
  private val destroyed = AtomicBoolean(false)
  /**
   * First int of every mask cache file. "composite" rejects files that don't start with it.
   */
  private val magic = 0x50534D31
  /**
   * Target longest side of the working image in "segment". For example, a 4000x3000 source decodes
   * at inSampleSize 4 to 1000x750, then scales by 0.96 to 960x720.
   */
  private val work = 960
  /**
   * Edge length of the square model input. inferMask also requires the returned mask to have
   * exactly this size.
   */
  private val side = 512

  /**
   * Accepts only file: URIs whose canonical path lies inside the app cache dir. Canonicalising
   * resolves ".." and symlinks before the prefix check. The appended separator stops a sibling
   * directory whose name merely begins with the cache path.
   */
  private fun local(uri: String): File {
    val context = appContext.reactContext ?: throw IllegalStateException("Editor is closed")
    val parsed = Uri.parse(uri)
    if (parsed.scheme != "file") throw IllegalArgumentException("Only an on-device image is supported")
    val file = File(requireNotNull(parsed.path)).canonicalFile
    if (!file.path.startsWith(context.cacheDir.canonicalPath + File.separator)) throw IllegalArgumentException("Only a prepared local cache file is supported")
    return file
  }

  /**
   * The thrown exception leaves the async function through its finally block, which deletes
   * partial output and frees bitmaps.
   */
  private fun checkActive(id: String) {
    if (destroyed.get() || cancelled.contains(id)) throw IllegalStateException("Processing cancelled")
  }

  private fun validate(id: String) {
    // Ids are limited to 1–80 letters, digits and hyphens. This keeps dots and separators out of
    // the cache file names built from them.
    if (!id.matches(Regex("[a-zA-Z0-9-]{1,80}"))) throw IllegalArgumentException("Invalid job identity")
    checkActive(id)
  }

  /**
   * Reads only the image header, so no pixel memory is allocated. The returned options carry
   * outWidth and outHeight.
   */
  private fun bounds(file: File) =
    BitmapFactory.Options().apply {
      inJustDecodeBounds = true
      BitmapFactory.decodeFile(file.path, this)
      if (outWidth <= 0 || outHeight <= 0) throw IllegalArgumentException("Invalid image")
    }

  // Runs the segmenter on a side x side copy; image[0] holds the model input so the caller can also close it.
  private fun inferMask(
    image: Array<MPImage?>,
    segmenter: ImageSegmenter,
    bitmap: Bitmap,
  ): FloatArray {
    // createScaledBitmap can hand back the caller's bitmap when it is already side x side. That is
    // why the finally block recycles input only when it differs from bitmap.
    val input = Bitmap.createScaledBitmap(bitmap, side, side, true)
    var masks: List<MPImage> = emptyList()
    try {
      val mpImage = BitmapImageBuilder(input).build()
      image[0] = mpImage
      // confidenceMasks is an Optional; if it is empty, inference is treated as failed.
      masks = segmenter.segment(mpImage).confidenceMasks()
        .orElseThrow { IllegalStateException("No person mask returned") }
      if (masks.size != 1) throw IllegalArgumentException("Unexpected model mask channels")
      val mask = masks.first()
      if (mask.width != side || mask.height != side) throw IllegalArgumentException("Invalid inference mask dimensions")
      // The mask bytes are read as native-order floats, one per pixel. The count must equal
      // side*side.
      val buffer = ByteBufferExtractor.extract(mask).order(ByteOrder.nativeOrder()).asFloatBuffer()
      if (buffer.remaining() != side * side) throw IllegalArgumentException("Invalid mask data")
      // Copies the values out before the finally block closes the masks that back the buffer.
      return FloatArray(side * side).also { buffer.get(it) }
    } finally {
      masks.forEach(MPImage::close)
      image[0]?.close()
      image[0] = null
      if (input !== bitmap) input.recycle()
    }
  }

  override fun definition() = ModuleDefinition {
    Name("OfflinePerson")
    OnCreate {
      val context = requireNotNull(appContext.reactContext)
      // Treated as active when any print job is still running or the state cannot be read.
      val active = try {
        val printManager = context.getSystemService(Context.PRINT_SERVICE) as PrintManager
        printManager.printJobs.any { !it.isCompleted && !it.isCancelled && !it.isFailed }
      } catch (e: Exception) {
        true
      }
      CrashCacheRecovery.start(context.cacheDir, appContext.persistentFilesDirectory, active)
    }
    // Marking an unknown id is allowed. A later job with that id then fails at validate until
    // "release" removes the mark.
    Function("cancel") { id: String -> cancelled.add(id); Unit }
    Function("release") { id: String -> cancelled.remove(id); Unit }
    OnDestroy {
      destroyed.set(true)
      cancelled.clear()
    }
    AsyncFunction("commitFinalJob") { id: String ->
      if (!id.matches(Regex("job-[0-9]{13}-[a-z0-9]{8}"))) throw IllegalArgumentException("Invalid saved job identity")
      val root = File(appContext.persistentFilesDirectory, "photosetu-final-jobs-v1").canonicalFile
      val pending = File(root, "pending-$id").canonicalFile
      val final = File(root, id).canonicalFile
      // Comparing canonical parents ensures neither name resolves outside root.
      if (pending.parentFile != root || final.parentFile != root) {
        throw IllegalArgumentException("Invalid job path")
      }
      // Refuses to replace an already committed job.
      if (!pending.isDirectory || final.exists()) {
        throw IllegalArgumentException("Job commit destination is unavailable")
      }
      val metadata = File(pending, "metadata.json").canonicalFile
      if (metadata.parentFile != pending || !metadata.isFile || metadata.length() !in 1..65536L) throw IllegalArgumentException("Invalid saved job metadata")
      val payload = JSONObject(metadata.readText())
      if (payload.getString("id") != id) throw IllegalArgumentException("Saved job identity mismatch")
      // Version 1 needs three fixed files. Version 2 needs metadata plus one numbered
      // image/thumbnail pair per customer; for example, 2 customers need image-000.png,
      // thumbnail-000.jpg, image-001.png and thumbnail-001.jpg. Files not listed are not checked.
      val expected = when (payload.getInt("version")) {
        1 -> listOf("image.png", "thumbnail.jpg", "metadata.json")
        2 -> {
          val customers = payload.getJSONArray("customers")
          require(customers.length() in 1..50)
          val paired = (0 until customers.length()).flatMap { index ->
            val number = "%03d".format(Locale.US, index)
            listOf("image-$number.png", "thumbnail-$number.jpg")
          }
          listOf("metadata.json") + paired
        }
        else -> throw IllegalArgumentException("Failed requirement.")
      }
      expected.forEach { name ->
        val file = File(pending, name).canonicalFile
        if (file.parentFile != pending || !file.isFile || file.length() <= 0L) throw IllegalArgumentException("Incomplete saved job")
      }
      // The whole pending directory is renamed in one call. A false result is reported as an
      // error.
      if (!pending.renameTo(final)) throw IllegalStateException("Could not commit saved job; check available storage")
    }
    AsyncFunction("segment") { source: String, id: String ->
      validate(id)
      val context = appContext.reactContext ?: throw IllegalStateException("Editor is closed")
      // One-element holders let inferMask and the finally block reach the same model image and
      // segmenter for closing.
      val modelInput = arrayOf<MPImage?>(null)
      val segmenter = arrayOf<ImageSegmenter?>(null)
      var sourceImage: Bitmap? = null
      var output: Bitmap? = null
      var file: File? = null
      var complete = false
      try {
        val inputFile = local(source)
        val bounds = bounds(inputFile)
        var sample = 1
        // Doubles the sample size while the next halving would still keep the longest side at or
        // above work.
        while (max(bounds.outWidth, bounds.outHeight) / (sample * 2) >= work) sample *= 2
        sourceImage = BitmapFactory.decodeFile(inputFile.path, BitmapFactory.Options().apply { inSampleSize = sample; inPreferredConfig = Bitmap.Config.ARGB_8888 })
        if (sourceImage == null) throw IllegalStateException("Could not decode image")
        val scale = min(1.0, work.toDouble() / max(sourceImage.width, sourceImage.height))
        // When no scaling is needed, output is the same bitmap as sourceImage. The finally block
        // recycles it only once.
        output = if (scale < 1) Bitmap.createScaledBitmap(sourceImage, max(1, Math.round(sourceImage.width * scale).toInt()), max(1, Math.round(sourceImage.height * scale).toInt()), true) else sourceImage
        val workWidth = output.width
        val workHeight = output.height
        checkActive(id)
        // A segmenter is created for each call and closed in the finally block.
        segmenter[0] = ImageSegmenter.createFromOptions(context, ImageSegmenter.ImageSegmenterOptions.builder().setBaseOptions(BaseOptions.builder().setModelAssetPath("selfie_segmenter.tflite").build()).setRunningMode(RunningMode.IMAGE).setOutputConfidenceMasks(true).setOutputCategoryMask(false).build())
        // Pads the image to a grey square so the model sees it without distortion.
        fun letterbox(image: Bitmap): Bitmap {
          // Centres the image on a square of its longer side. For example, 960x720 becomes a 960
          // square with the image drawn 120 pixels down.
          val squareSize = max(workWidth, workHeight)
          return Bitmap.createBitmap(squareSize, squareSize, Bitmap.Config.ARGB_8888).also { square ->
            Canvas(square).apply {
              drawColor(Color.rgb(127, 127, 127))
              drawBitmap(image, ((squareSize - workWidth) / 2).toFloat(), ((squareSize - workHeight) / 2).toFloat(), null)
            }
          }
        }
        val square = letterbox(output)
        var alpha = try {
          // The padded square is recycled even if inference throws.
          MaskRefine.fromLetterbox(inferMask(modelInput, segmenter[0]!!, square), side, workWidth, workHeight)
        } finally {
          square.recycle()
        }
        checkActive(id)
        // When headCrop returns a region, that square is run through the model a second time and
        // blended into alpha. The crop can be output itself, so it is recycled only when it
        // differs.
        MaskRefine.headCrop(alpha, workWidth, workHeight)?.let {
          val (left, top, size) = it
          val crop = Bitmap.createBitmap(output, left, top, size, size)
          try { MaskRefine.blendCrop(alpha, workWidth, workHeight, inferMask(modelInput, segmenter[0]!!, crop), side, left, top, size) } finally { if (crop !== output) crop.recycle() }
        }
        checkActive(id)
        val pixels = IntArray(workWidth * workHeight)
        // Pixels of the working image, row-major, passed with alpha to the refinement step.
        output.getPixels(pixels, 0, workWidth, 0, 0, workWidth, workHeight)
        alpha = MaskRefine.refine(alpha, pixels, workWidth, workHeight)
        checkActive(id)
        file = File(context.cacheDir, "photosetu-mask-$id.bin")
        // Mask cache: magic, mask size, source size, then row-major floats.
        DataOutputStream(BufferedOutputStream(FileOutputStream(file))).use { stream ->
          stream.writeInt(magic); stream.writeInt(workWidth); stream.writeInt(workHeight); stream.writeInt(bounds.outWidth); stream.writeInt(bounds.outHeight)
          for (y in 0 until workHeight) {
            // Cancellation is checked once per row while writing.
            checkActive(id)
            for (x in 0 until workWidth) stream.writeFloat(alpha[y * workWidth + x])
          }
        }
        checkActive(id)
        complete = true
        return@AsyncFunction mapOf("uri" to Uri.fromFile(file).toString(), "width" to workWidth, "height" to workHeight, "sourceWidth" to bounds.outWidth, "sourceHeight" to bounds.outHeight)
      } catch (e: OutOfMemoryError) {
        // Running out of memory becomes an ordinary error for the caller. Cleanup still runs.
        throw IllegalStateException("Not enough memory for background inference. Skip / Keep Original; no source resizing was performed.", e)
      } finally {
        // A partly written mask file is deleted unless the job completed. The id is removed from
        // cancelled either way.
        if (!complete) file?.delete()
        modelInput[0]?.close(); segmenter[0]?.close()
        if (output !== sourceImage) output?.recycle(); sourceImage?.recycle(); cancelled.remove(id)
      }
    }
    AsyncFunction("composite") { source: String, cachedMask: String, colour: String, id: String ->
      validate(id)
      // Only #RRGGBB is accepted. Color.parseColor then gives an opaque colour.
      if (!colour.matches(Regex("#[0-9a-fA-F]{6}"))) throw IllegalArgumentException("Use a #RRGGBB colour")
      val context = appContext.reactContext ?: throw IllegalStateException("Editor is closed")
      var sourceImage: Bitmap? = null
      var output: Bitmap? = null
      var file: File? = null
      var complete = false
      try {
        val sourceFile = local(source)
        val maskFile = local(cachedMask)
        val bounds = bounds(sourceFile)
        // Caps the pixel count at the lower of 24 million and maxMemory/16. For example, a 256 MiB
        // heap allows 16,777,216 pixels.
        if (bounds.outWidth.toLong() * bounds.outHeight > min(24_000_000L, Runtime.getRuntime().maxMemory() / 16)) throw IllegalArgumentException("Image exceeds available full-resolution memory. Keep Original instead; no resizing was performed.")
        val (maskWidth, maskHeight, mask) = DataInputStream(BufferedInputStream(FileInputStream(maskFile))).use { stream ->
          if (stream.readInt() != magic) throw IllegalArgumentException("Invalid cached mask")
          val width = stream.readInt(); val height = stream.readInt()
          if (width !in 1..1536 || height !in 1..1536) throw IllegalArgumentException("Invalid cached mask size")
          // The source size stored by "segment" must match the current source header. This rejects
          // a mask made for a different image.
          if (stream.readInt() != bounds.outWidth || stream.readInt() != bounds.outHeight) throw IllegalArgumentException("Mask does not match source dimensions")
          if (maskFile.length() != 20L + width.toLong() * height * 4) throw IllegalArgumentException("Invalid mask length")
          // Reads floats row-major and checks cancellation at the start of each mask row.
          Triple(width, height, FloatArray(width * height) { index -> if (index % width == 0) checkActive(id); stream.readFloat() })
        }
        checkActive(id)
        // Decodes at full resolution with no sampling; the memory cap above guards this step.
        sourceImage = BitmapFactory.decodeFile(sourceFile.path, BitmapFactory.Options().apply { inPreferredConfig = Bitmap.Config.ARGB_8888 }) ?: throw IllegalStateException("Could not decode source")
        output = Bitmap.createBitmap(bounds.outWidth, bounds.outHeight, Bitmap.Config.ARGB_8888)
        val argb = Color.parseColor(colour)
        val row = IntArray(bounds.outWidth)
        for (y in 0 until bounds.outHeight) {
          checkActive(id); sourceImage.getPixels(row, 0, bounds.outWidth, 0, y, bounds.outWidth, 1)
          // Each output pixel combines the source pixel, the colour and a mask value. The mask
          // value is sampled from the smaller mask at this full-resolution position.
          for (x in row.indices) row[x] = MaskMath.composite(row[x], argb, MaskMath.sample(mask, maskWidth, maskHeight, x, y, bounds.outWidth, bounds.outHeight))
          output.setPixels(row, 0, bounds.outWidth, 0, y, bounds.outWidth, 1)
        }
        checkActive(id)
        file = File(context.cacheDir, "photosetu-background-$id.png")
        // The quality value does not affect PNG output. A false result from compress is treated as
        // failure.
        FileOutputStream(file).use { if (!output.compress(Bitmap.CompressFormat.PNG, 100, it)) throw IllegalStateException("Could not encode preview") }
        checkActive(id)
        complete = true
        return@AsyncFunction mapOf("uri" to Uri.fromFile(file).toString(), "width" to bounds.outWidth, "height" to bounds.outHeight)
      } catch (e: OutOfMemoryError) {
        throw IllegalStateException("Not enough memory for full-resolution background pixels. Skip / Keep Original; no resizing was performed.", e)
      } finally {
        if (!complete) file?.delete()
        // Frees both bitmaps and clears the cancel mark whether the call succeeded, failed or was
        // cancelled.
        output?.recycle(); sourceImage?.recycle(); cancelled.remove(id)
      }
    }
  }
}
