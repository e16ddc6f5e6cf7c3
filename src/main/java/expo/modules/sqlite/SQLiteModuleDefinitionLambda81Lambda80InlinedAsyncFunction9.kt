/*
 * Returns the KType of NativeSession from a stateless zero-argument singleton function.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction9 : Function0<KType> {
  override fun invoke() = typeOf<NativeSession>()
}
