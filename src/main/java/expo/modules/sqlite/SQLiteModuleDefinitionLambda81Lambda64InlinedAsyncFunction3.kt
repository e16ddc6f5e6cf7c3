/*
 * Singleton returning the KType of Map<String, Any?>, keeping both type arguments.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction3 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
