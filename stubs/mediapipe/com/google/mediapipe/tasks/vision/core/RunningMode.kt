// Stand-in for MediaPipe's vision RunningMode.
package com.google.mediapipe.tasks.vision.core

enum class RunningMode { IMAGE }
