/*
 * Returns the KType of NativeDatabase from a singleton zero-argument function that holds no
 * fields.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedFunction10 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
