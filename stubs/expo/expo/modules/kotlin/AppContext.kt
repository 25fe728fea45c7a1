// Stand-in for the Expo module runtime's AppContext (expo-modules-core), which the Expo app on a
// phone supplies. Beside the members the modules read, it holds what a host needs to drive them:
// load a module and run its OnCreate, call a function by name, deliver activity results, run
// OnDestroy, and pass each sent event on.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.util.concurrent.CompletableFuture
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  val persistentFilesDirectory: File,
  internal val onEvent: (module: String, name: String, body: Map<String, Any?>?) -> Unit = { _, _, _ -> },
) {
  private val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

  /** Attaches the module to this context, registers it under its Name and runs its OnCreate. */
  fun load(module: Module): String {
    module.appContext = this
    val definition = module.definitionData
    modules[definition.name] = definition
    definition.onCreate.forEach { it() }
    return definition.name
  }

  /**
   * Calls a function with arguments converted to its declared parameter types. A Function runs
   * on the calling thread, an AsyncFunction off it, a Coroutine body in a coroutine.
   */
  fun call(module: String, function: String, args: List<Any?>): CompletableFuture<Any?> {
    val result = CompletableFuture<Any?>()
    val definition = requireNotNull(modules[module]?.functions?.get(function)) { "No function $module.$function" }
    try {
      require(args.size == definition.types.size) { "$module.$function takes ${definition.types.size} arguments" }
      val converted = args.mapIndexed { index, value -> convert(value, definition.types[index]) }
      if (definition.body != null) result.complete(definition.body.invoke(converted))
      else scope.launch { try { result.complete(definition.suspendBody!!(converted)) } catch (error: Throwable) { result.completeExceptionally(error) } }
    } catch (error: Throwable) {
      result.completeExceptionally(error)
    }
    return result
  }

  fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) =
    modules.values.forEach { definition -> definition.onActivityResult.forEach { it(activity, payload) } }

  fun destroy() {
    modules.values.forEach { definition -> definition.onDestroy.forEach { it() } }
    modules.clear()
  }

  private fun convert(value: Any?, type: kotlin.reflect.KType): Any? = when (type.classifier) {
    String::class -> value as? String
    Int::class -> (value as? Number)?.toInt()
    Double::class -> (value as? Number)?.toDouble()
    Boolean::class -> value as? Boolean
    List::class -> (value as? List<*>)?.map { convert(it, type.arguments[0].type!!) }
    else -> value
  } ?: if (type.isMarkedNullable) null else throw IllegalArgumentException("Cannot convert '$value' to $type")
}
