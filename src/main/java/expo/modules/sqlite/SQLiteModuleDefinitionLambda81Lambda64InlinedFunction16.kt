/*
 * Singleton whose invoke hands back typeOf NativeStatement, holding no state.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction16 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeStatement>()
}
