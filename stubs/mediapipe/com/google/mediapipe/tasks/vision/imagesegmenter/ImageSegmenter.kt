// Stand-in for MediaPipe's on-device person segmentation model. It reads no model: the confidence
// of each pixel is how far its colour lies from the typical colours of the image's top and side
// edges, where the background shows, so the pipeline runs on the photo's own pixels.
package com.google.mediapipe.tasks.vision.imagesegmenter

import android.content.Context
import com.google.mediapipe.framework.image.MPImage
import com.google.mediapipe.tasks.core.BaseOptions
import com.google.mediapipe.tasks.vision.core.RunningMode
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Optional
import kotlin.math.sqrt

class ImageSegmenterResult(private val masks: List<MPImage>?) {
  fun confidenceMasks(): Optional<List<MPImage>> = Optional.ofNullable(masks)
}

class ImageSegmenter private constructor(private val options: ImageSegmenterOptions) : Closeable {
  class ImageSegmenterOptions(val baseOptions: BaseOptions?, val runningMode: RunningMode, val confidenceMasks: Boolean) {
    class Builder {
      private var baseOptions: BaseOptions? = null
      private var runningMode = RunningMode.IMAGE
      private var confidenceMasks = true
      fun setBaseOptions(options: BaseOptions) = apply { baseOptions = options }
      fun setRunningMode(mode: RunningMode) = apply { runningMode = mode }
      fun setOutputConfidenceMasks(value: Boolean) = apply { confidenceMasks = value }
      fun setOutputCategoryMask(value: Boolean) = this
      fun build() = ImageSegmenterOptions(baseOptions, runningMode, confidenceMasks)
    }

    companion object {
      @JvmStatic fun builder() = Builder()
    }
  }

  fun segment(image: MPImage): ImageSegmenterResult {
    val bitmap = requireNotNull(image.bitmap) { "Bitmap input required" }
    val width = bitmap.width
    val height = bitmap.height
    val pixels = IntArray(width * height)
    bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
    // The median colour of the top, left and right edges stands for the background seen there;
    // the bottom edge is left out, since a person's body usually stands on it.
    val edges = listOf(
      IntArray(width) { pixels[it] }, IntArray(height) { pixels[it * width] }, IntArray(height) { pixels[it * width + width - 1] },
    ).map { edge -> IntArray(3) { channel -> edge.map { it shr (16 - channel * 8) and 255 }.sorted()[edge.size / 2] } }
    val buffer = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder())
    for (pixel in pixels) {
      val distance = edges.minOf { colour ->
        sqrt((0 until 3).sumOf { channel -> ((pixel shr (16 - channel * 8) and 255) - colour[channel]).let { it * it }.toDouble() })
      }
      // Within 20 of a background colour is background, beyond 80 is person.
      buffer.putFloat(((distance - 20) / 60).coerceIn(0.0, 1.0).toFloat())
    }
    buffer.rewind()
    val masks = if (options.confidenceMasks) listOf(MPImage(width, height, null, buffer)) else null
    return ImageSegmenterResult(masks)
  }

  override fun close() {}

  companion object {
    @JvmStatic
    fun createFromOptions(context: Context, options: ImageSegmenterOptions) = ImageSegmenter(options)
  }
}
