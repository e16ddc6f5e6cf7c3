/*
 * Singleton Function0 whose invoke returns the reflected KType of NativeDatabase.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction17 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeDatabase>()
}
