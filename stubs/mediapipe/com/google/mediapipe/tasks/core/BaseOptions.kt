// Stand-in for MediaPipe's task BaseOptions. The model file is not shipped and is never read.
package com.google.mediapipe.tasks.core

class BaseOptions private constructor(val modelAssetPath: String) {
  class Builder {
    private var path = ""
    fun setModelAssetPath(path: String) = apply { this.path = path }
    fun build() = BaseOptions(path)
  }

  companion object {
    @JvmStatic fun builder() = Builder()
  }
}
