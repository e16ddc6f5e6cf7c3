/*
 * Returns the KType of NativeDatabase as the result of a zero-argument singleton function.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction16 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
