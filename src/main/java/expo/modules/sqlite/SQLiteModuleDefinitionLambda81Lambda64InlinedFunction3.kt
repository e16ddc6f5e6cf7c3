/*
 * Returns the KType of a map with String keys and nullable values, with both type arguments kept
 * in the result.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction3 : Function0<KType> {
  override fun invoke() = typeOf<Map<String, Any?>>()
}
