/*
 * Exposes four asynchronous calls under the module name NativeLicense. Each forwards its typed
 * arguments to a NativeLicense built from the React context and returns that object's result
 * unchanged.
 */
package expo.modules.offlineperson

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Hands NativeLicense's status, activation and server-check calls on to the app.
 */
class NativeLicenseModule : Module() {
  /**
   * A getter, not a stored value, so each call builds a new NativeLicense; with no React context,
   * requireNotNull throws before the call reaches it.
   */
  private val license get() = NativeLicense(requireNotNull(appContext.reactContext))

  override fun definition() = ModuleDefinition {
    Name("NativeLicense")
    AsyncFunction("status") { license.status() }
    AsyncFunction("activate") { code: String, serverTrial: Boolean -> license.activate(code, serverTrial) }
    AsyncFunction("applyCheck") { expectedCode: String, revoked: Boolean, checkedAt: Double -> license.applyCheck(expectedCode, revoked, checkedAt) }
    AsyncFunction("lastCheck") { license.lastCheck() }
  }
}
