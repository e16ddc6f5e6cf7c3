/*
 * Returns the KType of a String-keyed map of JavaScriptArrayBuffer values; typeOf keeps the type
 * arguments that plain class objects lose to erasure.
 */
package expo.modules.sqlite

import expo.modules.kotlin.jni.JavaScriptArrayBuffer
import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction4 : Function0<KType> {
  override fun invoke() = typeOf<Map<String, JavaScriptArrayBuffer>>()
}
