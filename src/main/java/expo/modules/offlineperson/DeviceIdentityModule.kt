/*
 * Exposes a native module named DeviceIdentity whose androidId function returns the device's
 * secure Android ID, or an empty string without a React context.
 */
package expo.modules.offlineperson

import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class DeviceIdentityModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("DeviceIdentity")

    Function("androidId") {
      val reactContext = appContext.reactContext ?: return@Function ""
      Settings.Secure.getString(reactContext.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
    }
  }
}
