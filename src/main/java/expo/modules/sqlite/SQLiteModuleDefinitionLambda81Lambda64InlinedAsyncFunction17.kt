/*
 * Calling invoke on this singleton returns the KType describing NativeDatabase.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction17 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeDatabase>()
}
