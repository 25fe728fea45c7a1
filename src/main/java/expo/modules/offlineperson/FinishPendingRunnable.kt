/*
 * Finishes the pending request's activity from the current activity, ignoring exceptions and doing
 * nothing if none exists.
 */
package expo.modules.offlineperson

internal class FinishPendingRunnable(
  private val module: PdfToolsModule,
  private val pending: PdfToolsModule.Pending
) : Runnable {
  override fun run() {
      try {
        module.appContext.currentActivity?.finishActivity(pending.code)
      } catch (_: Exception) {}
  }
}
