/*
 * Singleton Function0 whose invoke returns the non-nullable Boolean KType.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction5 : Function0<KType> {
  override fun invoke(): KType = typeOf<Boolean>()
}
