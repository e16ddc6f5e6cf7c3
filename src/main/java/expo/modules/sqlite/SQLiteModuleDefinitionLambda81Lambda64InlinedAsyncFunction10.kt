/*
 * Stateless singleton that yields the NativeStatement KType every time invoke runs.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction10 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeStatement>()
}
