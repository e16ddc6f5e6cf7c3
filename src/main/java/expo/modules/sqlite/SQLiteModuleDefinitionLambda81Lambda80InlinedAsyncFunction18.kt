/*
 * Returns the KType of NativeSession on every call; the singleton keeps no state between calls.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction18 : Function0<KType> {
  override fun invoke() = typeOf<NativeSession>()
}
