/*
 * Bridges a JavaScript "scan" call to a scanner activity started for result, suspending a
 * coroutine until that activity's result, a cancel call or module teardown settles it. Only one
 * request is open at a time: `pending` pairs its request code with its continuation, and
 * OnActivityResult resumes it only when the codes match. Both "cancel" and OnDestroy cancel the
 * continuation, and its cancellation handler clears the slot and closes the scanner activity.
 */
package expo.modules.offlineperson

import android.app.Activity
import android.content.Intent
import expo.modules.kotlin.functions.Coroutine
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.resume

/**
 * Opens the in-app QR scanner activity and resolves its result as a status map
 * ("scanned", "failed" or "cancelled").
 */
class QrScannerModule : Module() {
  /**
   * The request code lets results from any other launch be told apart and ignored.
   */
  private data class Pending(
    val code: Int,
    val continuation: CancellableContinuation<Map<String, String>>,
  )

  /**
   * Null when no scan is open; a "scan" call while it is set throws.
   */
  private var pending: Pending? = null
  private val sequence = AtomicInteger(0)

  override fun definition() = ModuleDefinition {
    Name("LocalQrScanner")

    AsyncFunction("scan") Coroutine {
      withContext(Dispatchers.Main) {
        if (pending != null) throw IllegalStateException("Scanner already open")
        val activity = appContext.currentActivity
          ?: throw IllegalArgumentException("Open Lumora before scanning")
        suspendCancellableCoroutine<Map<String, String>> { continuation ->
          val code = 40000 + (sequence.incrementAndGet() % 10_000)
          pending = Pending(code, continuation)
          // The slot is cleared only if it still holds this request, so a newer scan is not wiped.
          continuation.invokeOnCancellation {
            if (pending?.code == code) pending = null
            activity.runOnUiThread {
              try {
                activity.finishActivity(code)
              } catch (_: Exception) {
              }
            }
          }
          try {
            activity.startActivityForResult(Intent(activity, QrScannerActivity::class.java), code)
          } catch (_: Exception) {
            pending = null
            // A launch failure resolves with "failed" instead of throwing to the caller.
            continuation.resume(mapOf("status" to "failed", "error" to "Could not open the in-app scanner. Retry."))
          }
        }
      }
    }

    Function("cancel") {
      pending?.continuation?.cancel()
      pending = null
    }

    OnActivityResult { _, payload ->
      val current = pending ?: return@OnActivityResult
      // A result with another code leaves the open scan waiting.
      if (payload.requestCode != current.code) return@OnActivityResult
      pending = null
      // The slot is freed before this check, so an already cancelled continuation still releases
      // it.
      if (!current.continuation.isActive) return@OnActivityResult
      val error = payload.data?.getStringExtra("error")
      val data = payload.data?.getStringExtra("qr")
      current.continuation.resume(
        when {
          error != null -> mapOf("status" to "failed", "error" to error)
          payload.resultCode == Activity.RESULT_OK && data != null -> mapOf("status" to "scanned", "data" to data)
          else -> mapOf("status" to "cancelled")
        }
      )
    }

    OnDestroy {
      pending?.continuation?.cancel()
      pending = null
    }
  }
}
