/*
 * Singleton whose invoke hands back typeOf NativeDatabase, holding no state.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction2 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeDatabase>()
}
