/*
 * Returns the KType of NativeArrayBuffer from the jni package, as a stateless zero-argument
 * singleton function.
 */
package expo.modules.sqlite

import expo.modules.kotlin.jni.NativeArrayBuffer
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda80InlinedAsyncFunction20 : Function0<KType> {
  override fun invoke() = typeOf<NativeArrayBuffer>()
}
