/*
 * Returns the KType of NativeDatabase from a stateless zero-argument singleton function object.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction23 : Function0<KType> {
  override fun invoke() = typeOf<NativeDatabase>()
}
