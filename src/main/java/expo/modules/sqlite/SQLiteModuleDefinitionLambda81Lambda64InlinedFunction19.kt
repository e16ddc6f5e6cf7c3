/*
 * Returns the KType of NativeDatabase from a stateless singleton zero-argument function, the same
 * on every call.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction19 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
