/*
 * Singleton Function0 returning the non-nullable String KType from each invoke.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction19 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
