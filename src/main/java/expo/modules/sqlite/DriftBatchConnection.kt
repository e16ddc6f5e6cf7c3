package expo.modules.sqlite

/**
 * The minimal native SQLite connection surface used for batch work.
 */
internal interface DriftBatchConnection {
    fun prepare(sql: String): DriftBatchStatement

    fun exec(sql: String)

    fun inTransaction(): Boolean

    fun changes(): Int
}
