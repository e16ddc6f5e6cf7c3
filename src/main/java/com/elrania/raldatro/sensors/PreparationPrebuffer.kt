/*
 * Keeps a bounded, time-limited history of observations and gives each a sequence number that
 * grows by one per append and never resets. Appends trim against the new observation's
 * timestampMs, and snapshots trim against a caller-supplied now. Both evict from the oldest end
 * only and count every removal in evictedCount.
 */
package com.elrania.raldatro.sensors

internal class PreparationPrebuffer {
    private val history = mutableListOf<SequencedObservation>()
    var lastSequence: Long = 0L
        private set
    var evictedCount: Long = 0L
        private set

    fun append(observation: Map<String, Any?>): SequencedObservation {
        lastSequence += 1
        val sequenced = SequencedObservation(lastSequence, observation)
        history += sequenced
        trim((observation["timestampMs"] as Number).toDouble())
        return sequenced
    }

    fun snapshot(nowMs: Double): List<SequencedObservation> {
        trim(nowMs)
        return history.toList()
    }

    // Drops the oldest events while over capacity or older than the age limit.
    private fun trim(nowMs: Double) {
        while (history.isNotEmpty()) {
            if (history.size <= MAX_EVENTS) {
                val age = nowMs - (history[0].observation["timestampMs"] as Number).toDouble()
                // With now at 10000 and the head at 1500, the age is 8500 > 8000, so the head
                // goes. While over 2048 entries, the head goes regardless of age.
                if (!(age > MAX_AGE_MS)) {
                    break
                }
            }
            history.removeAt(0)
            evictedCount += 1
        }
    }

    companion object {
        const val MAX_EVENTS = 2_048
        const val MAX_AGE_MS = 8_000.0
    }
}
