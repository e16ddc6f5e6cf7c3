/*
 * Returns the KType of non-null Boolean from a stateless zero-argument singleton function.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction5 : Function0<KType> {
  override fun invoke() = typeOf<Boolean>()
}
