package expo.modules.sqlite

internal interface DriftBatchStatement {
    fun bind(params: List<Any?>)

    /** Returns `true` when a row is available, `false` at end-of-stream. */
    fun next(): Boolean

    fun values(): List<Any?>

    fun resetAndClear()

    fun close()
}
