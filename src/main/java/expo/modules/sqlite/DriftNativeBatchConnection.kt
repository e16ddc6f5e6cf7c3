/*
 * Adapts a native SQLite binding to DriftBatchConnection and turns every nonzero result code into
 * an IllegalStateException that carries the connection's last error text. prepare compiles SQL and
 * returns a statement object that binds parameters, steps through rows, reads column values,
 * resets and finalizes. The caller must close each returned statement to release its native
 * handle.
 */
package expo.modules.sqlite

internal class DriftNativeBatchConnection(
    private val database: NativeDatabaseBinding,
) : DriftBatchConnection {
    private fun ok(result: Int) {
        // check throws whenever a native call returns anything other than SQLITE_OK (0), and reads
        // the error message only in that case.
        check(result == 0) { database.convertSqlLiteErrorToString() }
    }

    override fun exec(sql: String) = ok(database.sqlite3_exec(sql))

    override fun changes() = database.sqlite3_changes()

    /**
     * SQLite reports autocommit as 0 while an explicit transaction is open.
     */
    override fun inTransaction() = database.sqlite3_get_autocommit() == 0

    override fun prepare(sql: String): DriftBatchStatement {
        val statement = NativeStatementBinding()
        // If compilation fails, the statement is finalized and closed here, because no wrapper
        // exists yet that could close it later.
        try {
            ok(database.sqlite3_prepare_v2(sql, statement))
        } catch (failure: Throwable) {
            statement.sqlite3_finalize()
            statement.close()
            throw failure
        }
        return object : DriftBatchStatement {
            /**
             * SQLite parameters are 1-based, so list element 0 binds to parameter 1.
             */
            override fun bind(params: List<Any?>) = params.forEachIndexed { index, value ->
                ok(statement.bindStatementParam(index + 1, value))
            }

            override fun next(): Boolean {
                return when (val code = statement.sqlite3_step()) {
                    100 -> true
                    101 -> false
                    else -> error("SQLite batch step failed ($code): ${database.convertSqlLiteErrorToString()}")
                }
            }

            override fun values(): List<Any> {
                @Suppress("UNCHECKED_CAST")
                return statement.getColumnValues() as List<Any>
            }

            override fun resetAndClear() {
                // Both calls run before either result is checked, so the bindings are cleared even
                // when the reset reports an error.
                val reset = statement.sqlite3_reset()
                val clear = statement.sqlite3_clear_bindings()
                ok(reset)
                ok(clear)
            }

            override fun close() {
                try {
                    // The finally block releases the native wrapper even when finalize reports an
                    // error.
                    ok(statement.sqlite3_finalize())
                } finally {
                    statement.close()
                }
            }
        }
    }
}
