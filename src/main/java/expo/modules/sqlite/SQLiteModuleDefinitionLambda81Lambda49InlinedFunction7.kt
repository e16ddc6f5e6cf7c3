/*
 * Singleton whose invoke hands back typeOf NativeDatabase, holding no state.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction7 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeDatabase>()
}
