/*
 * Returns the KType of NativeArrayBuffer on each call; the singleton has no state, so results are
 * equal across calls.
 */
package expo.modules.sqlite

import expo.modules.kotlin.jni.NativeArrayBuffer
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction24 : Function0<KType> {
  override fun invoke() = typeOf<NativeArrayBuffer>()
}
