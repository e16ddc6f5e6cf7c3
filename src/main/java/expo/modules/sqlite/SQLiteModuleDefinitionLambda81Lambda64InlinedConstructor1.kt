package expo.modules.sqlite

/**
 * Creates a new [NativeStatement]; the passed arguments are ignored.
 */
public class SQLiteModuleDefinitionLambda81Lambda64InlinedConstructor1 : Function1<Array<Any?>, Any> {
  /**
   * Each call returns a fresh instance, even when the array is empty.
   */
  override fun invoke(it: Array<Any?>): Any = NativeStatement()
}
