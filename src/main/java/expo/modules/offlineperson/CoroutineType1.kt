/*
 * Returns the Kotlin reflection type for Boolean whenever invoked.
 */
package expo.modules.offlineperson

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object CoroutineType1 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
