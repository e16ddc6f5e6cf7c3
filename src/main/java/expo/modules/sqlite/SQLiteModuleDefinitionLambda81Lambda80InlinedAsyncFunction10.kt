/*
 * Returns the KType of NativeDatabase on every call, as a stateless zero-argument function object.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction10 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
