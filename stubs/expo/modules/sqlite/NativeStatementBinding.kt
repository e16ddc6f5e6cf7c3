// Replacement for expo-sqlite's native statement binding (its C++/JNI part), called members only.
// A prepared statement of org.xerial:sqlite-jdbc does the work; step answers SQLite's codes
// 100 (a row) and 101 (done).
package expo.modules.sqlite

import java.sql.PreparedStatement
import java.sql.ResultSet
import java.sql.SQLException
import java.sql.Types

class NativeStatementBinding {
  private var database: NativeDatabaseBinding? = null
  private var statement: PreparedStatement? = null
  private var rows: ResultSet? = null
  private var executed = false

  internal fun prepare(owner: NativeDatabaseBinding, prepared: PreparedStatement) {
    database = owner
    statement = prepared
  }

  private fun run(work: (PreparedStatement) -> Int): Int {
    val prepared = statement ?: return 21
    return try {
      work(prepared)
    } catch (error: SQLException) {
      database?.fail(error) ?: 1
    }
  }

  fun bindStatementParam(index: Int, value: Any?): Int = run {
    when (value) {
      null -> it.setNull(index, Types.NULL)
      is String -> it.setString(index, value)
      is ByteArray -> it.setBytes(index, value)
      is Double, is Float -> it.setDouble(index, (value as Number).toDouble())
      is Number -> it.setLong(index, value.toLong())
      is Boolean -> it.setLong(index, if (value) 1 else 0)
      else -> return@run 20
    }
    0
  }

  /**
   * The statement executes once, and the step then walks its result set. After 101 it keeps
   * answering 101 until sqlite3_reset, whereas SQLite's own step restarts a finished statement.
   */
  fun sqlite3_step(): Int = run {
    if (!executed) {
      executed = true
      if (!it.execute()) return@run 101
      rows = it.resultSet
    }
    if (rows?.next() == true) 100 else 101
  }

  /** The current row's values; integers come back as Long, as SQLite stores them. */
  fun getColumnValues(): List<Any?> {
    val row = rows ?: return emptyList()
    return (1..row.metaData.columnCount).map { column ->
      when (val value = row.getObject(column)) {
        is Int -> value.toLong()
        else -> value
      }
    }
  }

  @get:JvmName("columnValueList")
  val columnValues: List<Any?> get() = getColumnValues()

  val columnNames: List<String>
    get() {
      val row = rows ?: return emptyList()
      return (1..row.metaData.columnCount).map { row.metaData.getColumnLabel(it) }
    }

  fun sqlite3_reset(): Int = run {
    rows?.close()
    rows = null
    executed = false
    0
  }

  fun sqlite3_clear_bindings(): Int = run {
    it.clearParameters()
    0
  }

  fun sqlite3_finalize(): Int {
    val prepared = statement ?: return 0
    statement = null
    rows = null
    return try {
      prepared.close()
      0
    } catch (error: SQLException) {
      database?.fail(error) ?: 1
    }
  }

  fun close() {
    sqlite3_finalize()
  }
}
