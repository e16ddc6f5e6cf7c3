/*
 * Singleton returning the KType of String?, so its nullability is marked.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction23 : Function0<KType> {
  override fun invoke(): KType = typeOf<String?>()
}
