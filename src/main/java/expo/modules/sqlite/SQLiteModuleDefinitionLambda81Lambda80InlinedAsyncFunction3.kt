/*
 * Returns the KType of String marked nullable, so the result records that null is allowed, unlike
 * a plain String type.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction3 : Function0<KType> {
  override fun invoke() = typeOf<String?>()
}
