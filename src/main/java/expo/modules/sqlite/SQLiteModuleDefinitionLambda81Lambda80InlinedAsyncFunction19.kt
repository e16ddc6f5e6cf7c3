/*
 * Returns the KType of NativeDatabase from a stateless singleton implementing a zero-argument
 * function.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction19 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
