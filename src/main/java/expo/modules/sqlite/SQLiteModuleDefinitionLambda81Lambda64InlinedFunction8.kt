/*
 * Returns the KType of NativeDatabase from a singleton zero-argument function that has no state.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction8 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
