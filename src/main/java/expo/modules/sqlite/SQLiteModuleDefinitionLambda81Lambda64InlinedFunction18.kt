/*
 * Returns the KType of NativeStatement each time it is called, from a stateless singleton function
 * object.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function0
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object SQLiteModuleDefinitionLambda81Lambda64InlinedFunction18 : Function0<KType> {
  override fun invoke() = typeOf<NativeStatement>()
}
