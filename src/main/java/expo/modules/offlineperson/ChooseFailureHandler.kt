/*
 * On a failed choose, clears module.pending only if it still holds this request code, then
 * finishes that activity on the UI thread.
 */
package expo.modules.offlineperson

import android.app.Activity

internal class ChooseFailureHandler(
  private val module: PdfToolsModule,
  private val code: Int,
  private val activity: Activity
) : (Throwable?) -> Unit {
  override fun invoke(error: Throwable?) {
    if (module.pending?.code == code) module.pending = null
    activity.runOnUiThread(FinishActivityRunnable(activity, code))
  }
}
