// Replacement for expo-sqlite's NativeDatabase, the database object that JavaScript opens:
// opening it opens its binding on the given file.
package expo.modules.sqlite

class NativeDatabase(val databasePath: String) {
  val ref = NativeDatabaseBinding().also { binding ->
    check(binding.sqlite3_open(databasePath) == 0) { binding.convertSqlLiteErrorToString() }
  }
}
