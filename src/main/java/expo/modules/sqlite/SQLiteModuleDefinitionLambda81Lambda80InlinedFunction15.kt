/*
 * Returns the KType of NativeSession from a zero-argument singleton function without state.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedFunction15 : Function0<KType> {
  override fun invoke() = typeOf<NativeSession>()
}
