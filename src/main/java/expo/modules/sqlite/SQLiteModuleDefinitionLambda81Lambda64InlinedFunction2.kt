/*
 * Returns the KType of NativeDatabase on each call; the singleton holds no state, so repeated
 * calls give equal results.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction2 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
