/*
 * Singleton whose invoke hands back the non-nullable String KType.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction8 : Function0<KType> {
  override fun invoke(): KType = typeOf<String>()
}
