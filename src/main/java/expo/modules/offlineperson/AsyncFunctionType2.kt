/*
 * Returns the Kotlin reflection type for String whenever invoked.
 */
package expo.modules.offlineperson

import kotlin.reflect.KType
import kotlin.reflect.typeOf

internal object AsyncFunctionType2 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
