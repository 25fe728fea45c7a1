// Stand-in for expo-modules-core's Module base class: the module's AppContext, its definition and
// sendEvent, which the host receives through the AppContext.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
  internal val definitionData by lazy { definition() }

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) = appContext.onEvent(definitionData.name, name, body)
}
