/*
 * Singleton Function0 producing the KType for NativeStatement through typeOf on invoke.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction16 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeStatement>()
}
