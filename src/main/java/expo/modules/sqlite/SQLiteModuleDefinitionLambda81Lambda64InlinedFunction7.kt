/*
 * Returns the KType of NativeStatement on each call, with no state kept between calls.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction7 : Function0<KType> {
  override fun invoke() = typeOf<NativeStatement>()
}
