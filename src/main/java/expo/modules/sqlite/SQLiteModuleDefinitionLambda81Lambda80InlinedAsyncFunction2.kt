/*
 * Returns the KType of NativeDatabase each time it is called, with nothing stored between calls.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction2 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
