/*
 * Holds only the newest phone diagnostic snapshot until drain hands it out, counting how many were
 * overwritten in between. reset clears the buffer and sets a minimum timestamp.
 */
package com.elrania.raldatro.sensors

internal class PhoneDiagnosticBuffer {
    private var pending: Pair<Long, Map<String, Any?>>? = null
    private var minimumNanos = 0L
    private var dropped = 0

    fun reset(minimum: Long = 0) {
        pending = null
        minimumNanos = minimum
        dropped = 0
    }

    fun record(nanos: Long, values: Map<String, Any?>) {
        if (nanos < minimumNanos) return
        // Overwriting a snapshot that was not drained counts as one drop. Nested maps are copied
        // one level deep.
        if (pending != null) dropped++
        pending =
            nanos to
                values.mapValues { (_, value) ->
                    if (value is Map<*, *>) value.toMap() else value
                }
    }

    fun drain(
        deliveredNanos: Long,
        acquiredNanos: Long,
        timestamp: (Long) -> Double,
    ): Map<String, Any?>? {
        val snapshot = pending ?: return null
        // The snapshot is held back if it is newer than the delivered time. It is also held back
        // if acquisition predates the minimum, for example a minimum of 100 and an acquired time
        // of 90.
        if (snapshot.first > deliveredNanos || acquiredNanos < minimumNanos) return null
        pending = null
        return snapshot.second +
            mapOf(
                "version" to "phone-evidence-v1",
                "timestampMs" to timestamp(snapshot.first),
                "droppedSnapshots" to dropped,
            ).also { dropped = 0 }
    }
}
