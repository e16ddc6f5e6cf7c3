/*
 * Singleton Function0 producing the KType for NativeDatabase through typeOf on invoke.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction3 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeDatabase>()
}
