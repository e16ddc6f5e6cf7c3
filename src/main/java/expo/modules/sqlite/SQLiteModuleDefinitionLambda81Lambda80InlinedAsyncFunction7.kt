/*
 * Returns the KType of non-null Boolean each time it is invoked.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction7 : Function0<KType> {
  override fun invoke() = typeOf<Boolean>()
}
