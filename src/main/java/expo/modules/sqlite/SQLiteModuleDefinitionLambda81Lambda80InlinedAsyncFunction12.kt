/*
 * Returns the KType of NativeSession from a singleton function that takes no arguments and keeps
 * no state.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction12 : Function0<KType> {
  override fun invoke() = typeOf<NativeSession>()
}
