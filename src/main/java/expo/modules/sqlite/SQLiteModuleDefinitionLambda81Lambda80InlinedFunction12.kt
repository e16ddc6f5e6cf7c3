/*
 * Returns the KType of NativeSession on each call, from a stateless singleton function object.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedFunction12 : Function0<KType> {
  override fun invoke() = typeOf<NativeSession>()
}
