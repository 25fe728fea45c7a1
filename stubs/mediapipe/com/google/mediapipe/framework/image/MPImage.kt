// Stand-in for MediaPipe's MPImage: an image held either as a bitmap (model input) or as a
// buffer of floats (a confidence mask).
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.io.Closeable
import java.nio.ByteBuffer

class MPImage internal constructor(val width: Int, val height: Int, internal val bitmap: Bitmap?, internal val buffer: ByteBuffer?) : Closeable {
  override fun close() {}
}

class BitmapImageBuilder(private val bitmap: Bitmap) {
  fun build() = MPImage(bitmap.width, bitmap.height, bitmap, null)
}

object ByteBufferExtractor {
  @JvmStatic
  fun extract(image: MPImage): ByteBuffer = requireNotNull(image.buffer) { "Not a buffer image" }.duplicate()
}
