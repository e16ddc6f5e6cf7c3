/*
 * Stateless singleton yielding the non-nullable String KType on each invoke.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction22 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
