/*
 * Builds a new NativeSession on each call and ignores every element of the argument array, so any
 * array, even an empty one, is accepted.
 */
package expo.modules.sqlite

import kotlin.jvm.functions.Function1

class SQLiteModuleDefinitionLambda81Lambda80InlinedConstructor1 : Function1<Array<Any?>, Any?> {
  override fun invoke(it: Array<Any?>): Any? = NativeSession()
}
