/*
 * Stateless singleton that yields the NativeDatabase KType every time invoke runs.
 */
package expo.modules.sqlite

import kotlin.reflect.KType
import kotlin.reflect.typeOf

public object SQLiteModuleDefinitionLambda81Lambda49InlinedFunction21 : Function0<KType> {
  override fun invoke(): KType = typeOf<NativeDatabase>()
}
