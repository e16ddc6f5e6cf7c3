/*
 * Runs a list of statement maps as one SQLite transaction, checking optional row-count, first-row
 * value and change-count assertions after each step. It returns timings in milliseconds plus
 * counts of statements run and newly prepared. Statements up to 4,096 characters are kept in an
 * access-ordered cache of at most 16, evicting the least recently used; longer ones are closed
 * after use. Any failure clears and closes the whole cache, then rolls back if a transaction is
 * open, attaching cleanup errors as suppressed.
 */
package expo.modules.sqlite

class DriftSqlBatchWriter internal constructor(private val connection: DriftBatchConnection) {
  constructor(database: NativeDatabaseBinding) : this(
    DriftNativeBatchConnection(database)
  )

  companion object {
    // Numbers compare by double value, so Int 1 equals Double 1.0; other values use equals, and a
    // null list never matches.
    private fun equalValues(actual: List<Any?>?, expected: List<Any?>): Boolean =
      actual != null &&
        actual.size == expected.size &&
        actual.indices.all { index ->
          val left = actual[index]
          val right = expected[index]
          if (left is Number && right is Number) {
            left.toDouble() == right.toDouble()
          } else {
            left == right
          }
        }

    // Null means no expectation; anything else must be a whole finite number from 0 to
    // Int.MAX_VALUE, e.g. 3.0 gives 3 while 3.5 or -1 throw IllegalArgumentException.
    private fun integer(value: Any?): Int? {
      if (value == null) return null
      val number = value as? Number
      require(
        number != null &&
          number.toDouble().isFinite() &&
          number.toDouble() in 0.0..Int.MAX_VALUE.toDouble() &&
          number.toDouble() == number.toInt().toDouble()
      )
      return number.toInt()
    }

    private fun milliseconds(nanos: Long) = nanos / 1_000_000.0
  }

  // Access-ordered, so the first entry is the least recently used statement.
  private val cached = LinkedHashMap<String, DriftBatchStatement>(16, 0.75f, true)

  /**
   * Empties the map before closing so no closed statement stays cached; every statement gets a
   * close attempt, and the first failure is thrown with later ones suppressed.
   */
  fun clear() {
    val old = cached.values.toList()
    cached.clear()
    var failure: Throwable? = null
    old.forEach { statement ->
      try {
        statement.close()
      } catch (error: Throwable) {
        if (failure == null) {
          failure = error
        } else {
          failure?.addSuppressed(error)
        }
      }
    }
    failure?.let { throw it }
  }

  /**
   * Parses and validates one input map; an expect map must carry rows, and whenEmpty "skip" is
   * only accepted on a SELECT.
   */
  private class Step(value: Map<String, Any?>) {
    val sql = value["sql"] as? String ?: error("SQLite batch SQL is missing.")
    val params = (value["params"] as? List<*>)?.toList() ?: emptyList()
    private val expect = value["expect"] as? Map<String, Any?>
    val rows = integer(expect?.get("rows"))
    val values = (expect?.get("values") as? List<*>)?.toList()
    val changes = integer(value["expectChanges"])
    val skipEmpty = value["whenEmpty"] == "skip"
    val error = value["error"] as? String ?: "SQLite batch assertion failed."

    init {
      require(sql.length in 1..65_536 && params.size <= 1024)
      require(params.all { it == null || it is String || (it is Number && it.toDouble().isFinite()) })
      require(values == null || values.all { it == null || it is String || (it is Number && it.toDouble().isFinite()) })
      require(expect == null || rows != null)
      // Only plain data statements are allowed; the first keyword decides.
      require(sql.trimStart().uppercase().substringBefore(' ').substringBefore('\n') in setOf("SELECT", "INSERT", "UPDATE", "DELETE", "WITH")) {
        "SQLite batches cannot change transaction or connection settings."
      }
      require(!skipEmpty || sql.trimStart().startsWith("SELECT", true))
    }
  }

  fun write(input: List<Map<String, Any?>>): Map<String, Any> {
    require(input.size <= 256) { "SQLite batch has too many statements." }
    val steps = input.mapIndexed { index, raw ->
      Step(raw).also {
        require(!it.skipEmpty || index == 0) { "An optional SQLite parent guard must be first." }
      }
    }
    // The batch owns its own BEGIN and COMMIT, so an already open transaction is refused.
    check(!connection.inTransaction()) { "SQLite batch cannot join another transaction." }
    var statements = 0
    var prepared = 0
    val start = System.nanoTime()
    var cachedStatement: DriftBatchStatement? = null
    try {
      connection.exec("BEGIN")
      val afterBegin = System.nanoTime()
      for (step in steps) {
        cachedStatement = cached[step.sql]
        val reusable = step.sql.length <= 4_096
        if (cachedStatement == null) {
          // Only a cacheable statement evicts; a long one is prepared without touching the cache.
          if (reusable && cached.size == 16) {
            val eldest = cached.entries.first()
            cached.remove(eldest.key)
            eldest.value.close()
          }
          cachedStatement = connection.prepare(step.sql)
          prepared += 1
          if (reusable) cached[step.sql] = cachedStatement
        }
        val statement = cachedStatement!!
        var actualRows = 0
        var firstValues: List<Any?>? = null
        try {
          statement.bind(step.params)
          while (statement.next()) {
            actualRows += 1
            if (actualRows == 1 && step.values != null) {
              firstValues = statement.values()
            }
            // Stepping stops one row past the expected count, e.g. rows 1 stops at row 2 and the
            // later check fails without reading every row; an optional guard's first row never
            // stops it.
            if (step.rows != null && actualRows > step.rows &&
              !(actualRows == 1 && step.skipEmpty)
            ) {
              break
            }
          }
          // An empty optional guard skips its assertions and ends the batch.
          if (actualRows != 0 || !step.skipEmpty) {
            check(step.rows == null || actualRows == step.rows) { step.error }
            if (step.values != null) {
              check(equalValues(firstValues ?: emptyList(), step.values)) { step.error }
            }
            if (step.changes != null) {
              check(connection.changes() == step.changes) { step.error }
            }
          }
        } catch (failure: Throwable) {
          // Resets the statement, and closes it if uncached, before rethrowing; a cleanup error is
          // attached to the original failure.
          try {
            statement.resetAndClear()
          } catch (cleanup: Throwable) {
            failure.addSuppressed(cleanup)
          }
          if (!reusable) statement.close()
          throw failure
        }
        try {
          statement.resetAndClear()
        } finally {
          if (!reusable) statement.close()
        }
        statements += 1
        // An empty optional guard counts as run but ends the loop, so later steps are skipped and
        // the transaction still commits.
        if (actualRows == 0 && step.skipEmpty) {
          break
        }
      }
      val beforeCommit = System.nanoTime()
      connection.exec("COMMIT")
      val end = System.nanoTime()
      // With start 0, afterBegin 2,000,000 ns, beforeCommit 7,000,000 and end 8,000,000, this
      // reports beginMs 2.0, statementsMs 5.0, commitMs 1.0 and nativeMs 8.0.
      return mapOf(
        "beginMs" to milliseconds(afterBegin - start),
        "statementsMs" to milliseconds(beforeCommit - afterBegin),
        "commitMs" to milliseconds(end - beforeCommit),
        "nativeMs" to milliseconds(end - start),
        "statements" to statements,
        "prepared" to prepared
      )
    } catch (error: Throwable) {
      // The cache is discarded first; ROLLBACK runs only if a transaction is still open, since
      // BEGIN itself may have failed.
      try {
        clear()
      } catch (cleanup: Throwable) {
        error.addSuppressed(cleanup)
      }
      try {
        if (connection.inTransaction()) connection.exec("ROLLBACK")
      } catch (cleanup: Throwable) {
        error.addSuppressed(cleanup)
      }
      throw error
    }
  }
}
