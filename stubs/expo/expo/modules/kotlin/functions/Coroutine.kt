// Stand-in for expo-modules-core's `AsyncFunction(name) Coroutine { }` form: the suspend body runs
// in a coroutine of the AppContext.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.functions

import expo.modules.kotlin.modules.AsyncFunctionBuilder
import expo.modules.kotlin.modules.FunctionDefinition
import kotlin.reflect.typeOf

/**
 * Only zero-, two- and four-parameter forms exist here, while expo-modules-core offers other
 * counts too.
 */
inline infix fun <reified R> AsyncFunctionBuilder.Coroutine(crossinline body: suspend () -> R) {
  builder.functions[name] = FunctionDefinition(emptyList(), suspendBody = { body() })
}

inline infix fun <reified R, reified P0, reified P1> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0, P1) -> R) {
  builder.functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>()), suspendBody = { body(it[0] as P0, it[1] as P1) })
}

inline infix fun <reified R, reified P0, reified P1, reified P2, reified P3> AsyncFunctionBuilder.Coroutine(crossinline body: suspend (P0, P1, P2, P3) -> R) {
  builder.functions[name] = FunctionDefinition(listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>(), typeOf<P3>()), suspendBody = { body(it[0] as P0, it[1] as P1, it[2] as P2, it[3] as P3) })
}
