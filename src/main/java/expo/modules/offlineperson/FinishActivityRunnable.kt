/*
 * Finishes the activity started with the given request code, ignoring any exception.
 */
package expo.modules.offlineperson

import android.app.Activity

internal class FinishActivityRunnable(private val activity: Activity, private val code: Int) : Runnable {
    override fun run() { try { activity.finishActivity(code) } catch (_: Exception) {} }
}
