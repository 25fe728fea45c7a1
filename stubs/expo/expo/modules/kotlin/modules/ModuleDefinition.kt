// Stand-in for expo-modules-core's module definition DSL: Name, Events, OnCreate, OnDestroy,
// OnActivityResult, Function and AsyncFunction with the parameter counts that the modules use.
// Each function keeps its parameters' types so that the host's arguments can be converted.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.app.Activity
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * The host's AppContext converts arguments from these KTypes itself, unlike expo-modules-core,
 * which converts through its own type converters.
 */
class FunctionDefinition(
  val types: List<KType>,
  val body: ((List<Any?>) -> Any?)? = null,
  val suspendBody: (suspend (List<Any?>) -> Any?)? = null,
)

class ModuleDefinitionData(
  val name: String,
  val events: List<String>,
  val functions: Map<String, FunctionDefinition>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
)

class AsyncFunctionBuilder(val builder: ModuleDefinitionBuilder, val name: String)

class ModuleDefinitionBuilder {
  private var name = ""
  private val events = mutableListOf<String>()
  val functions = LinkedHashMap<String, FunctionDefinition>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()

  fun Name(name: String) { this.name = name }
  fun Events(vararg names: String) { events += names }
  fun OnCreate(body: () -> Unit) { onCreate += body }
  fun OnDestroy(body: () -> Unit) { onDestroy += body }
  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) { onActivityResult += body }

  @JvmName("FunctionWithoutArgs")
  inline fun Function(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList(), body = { body() })
  }

  inline fun <reified R> Function(name: String, crossinline body: () -> R) {
    functions[name] = FunctionDefinition(emptyList(), body = { body() })
  }

  /**
   * Function takes at most one parameter here, while expo-modules-core also accepts more.
   */
  inline fun <reified R, reified P0> Function(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>()), body = { body(it[0] as P0) })
  }

  fun AsyncFunction(name: String) = AsyncFunctionBuilder(this, name)

  @JvmName("AsyncFunctionWithoutArgs")
  inline fun AsyncFunction(name: String, crossinline body: () -> Any?) {
    functions[name] = FunctionDefinition(emptyList(), suspendBody = { body() })
  }

  inline fun <reified R, reified P0> AsyncFunction(name: String, crossinline body: (P0) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>()), suspendBody = { body(it[0] as P0) })
  }

  inline fun <reified R, reified P0, reified P1> AsyncFunction(name: String, crossinline body: (P0, P1) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), suspendBody = { body(it[0] as P0, it[1] as P1) })
  }

  inline fun <reified R, reified P0, reified P1, reified P2> AsyncFunction(name: String, crossinline body: (P0, P1, P2) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>()), suspendBody = { body(it[0] as P0, it[1] as P1, it[2] as P2) })
  }

  inline fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), suspendBody = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) })
  }

  /**
   * Five parameters is the most AsyncFunction takes in this stub.
   */
  inline fun <reified R, reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(name: String, crossinline body: (P0, P1, P2, P3, P4) -> R) {
    functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>(), typeOf<P4>()), suspendBody = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3, it[4] as P4) })
  }

  fun build() = ModuleDefinitionData(name, events, functions, onCreate, onDestroy, onActivityResult)
}

inline fun Module.ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).build()
