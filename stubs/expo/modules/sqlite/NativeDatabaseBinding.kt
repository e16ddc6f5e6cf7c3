// Replacement for expo-sqlite's native database binding (its C++/JNI part), called members only.
// The work is handed to SQLite through org.xerial:sqlite-jdbc; result codes are SQLite's own.
package expo.modules.sqlite

import java.sql.DriverManager
import java.sql.SQLException
import org.sqlite.SQLiteConnection
import org.sqlite.SQLiteException
import org.sqlite.core.DB

class NativeDatabaseBinding {
  private var connection: SQLiteConnection? = null
  private var path: String? = null
  private var lastError = "not an error"
  private var backupSource: NativeDatabaseBinding? = null
  private var backupDone = false
  private var backupRemaining = 0
  private var backupPageCount = 0

  internal val database: DB get() = connection?.database ?: throw SQLException("The database is not open.", null, 21)

  internal fun connection(): SQLiteConnection = connection ?: throw SQLException("The database is not open.", null, 21)

  /** Keeps the error text for convertSqlLiteErrorToString and returns SQLite's result code. */
  internal fun fail(error: SQLException): Int {
    lastError = error.message ?: "unknown error"
    val code = (error as? SQLiteException)?.resultCode?.code ?: error.errorCode
    return if (code == 0) 1 else code
  }

  fun sqlite3_open(databasePath: String): Int = try {
    connection = DriverManager.getConnection("jdbc:sqlite:$databasePath") as SQLiteConnection
    path = databasePath
    0
  } catch (error: SQLException) {
    fail(error)
  }

  fun sqlite3_close(): Int = try {
    connection?.close()
    connection = null
    0
  } catch (error: SQLException) {
    fail(error)
  }

  /** Runs one or more statements separated by semicolons. */
  fun sqlite3_exec(sql: String): Int = try {
    database._exec(sql)
  } catch (error: SQLException) {
    fail(error)
  }

  fun sqlite3_prepare_v2(sql: String, statement: NativeStatementBinding): Int = try {
    statement.prepare(this, connection().prepareStatement(sql))
    0
  } catch (error: SQLException) {
    fail(error)
  }

  fun sqlite3_changes(): Int = database.changes().toInt()

  /**
   * SQLite's autocommit flag: nonzero outside an explicit transaction. BEGIN succeeds only in
   * autocommit mode, and is rolled back at once.
   */
  fun sqlite3_get_autocommit(): Int {
    val saved = lastError
    return try {
      // SQLite's sqlite3_get_autocommit only reads a flag, but this stub runs two statements on
      // the connection.
      database._exec("BEGIN")
      database._exec("ROLLBACK")
      1
    } catch (error: SQLException) {
      0
    } finally {
      lastError = saved
    }
  }

  fun convertSqlLiteErrorToString(): String = lastError

  fun close() {
    sqlite3_close()
  }

  /** Starts copying [source] into this database with SQLite's online backup. */
  fun drift_backup_init(source: NativeDatabaseBinding): Int {
    if (connection == null || source.connection == null) return 21
    backupSource = source
    backupDone = false
    return 0
  }

  /** The backup runs whole on its first step, [pages] at a time; later steps report it done. */
  fun drift_backup_step(pages: Int): Int {
    val source = backupSource ?: return 21
    if (backupDone) return 101
    return try {
      val result = source.database.backup("main", path, { remaining, pageCount ->
        backupRemaining = remaining
        backupPageCount = pageCount
      }, 25, 100, pages)
      if (result == 0) {
        backupDone = true
        backupRemaining = 0
        101
      } else {
        result
      }
    } catch (error: SQLException) {
      fail(error)
    }
  }

  fun drift_backup_remaining(): Int = backupRemaining

  fun drift_backup_pagecount(): Int = backupPageCount

  fun drift_backup_finish(): Int {
    backupSource = null
    return 0
  }
}
