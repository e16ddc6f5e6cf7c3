/*
 * Singleton returning the KType of a map from String keys to NativeArrayBuffer values, with both
 * type arguments kept.
 */
package expo.modules.sqlite

import expo.modules.kotlin.jni.NativeArrayBuffer
import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda64InlinedAsyncFunction4 : Function0<KType> {
  override fun invoke(): KType = typeOf<Map<String, NativeArrayBuffer>>()
}
