/*
 * Singleton Function0 whose invoke returns the reflected KType of NativeStatement.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction22 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeStatement>()
}
