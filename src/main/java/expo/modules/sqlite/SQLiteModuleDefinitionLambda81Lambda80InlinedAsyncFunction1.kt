/*
 * Returns the KType of NativeSession each time it is invoked, from a stateless singleton.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction1 : Function0<KType> {
  override fun invoke() = typeOf<NativeSession>()
}
