/*
 * Tracks a grace deadline that starts when GPS is left, plus a manual-stop flag that clear()
 * leaves unchanged and enterRecord() resets.
 */
package com.elrania.raldatro.sensors

internal class GpsGraceLease {
    companion object { const val GRACE_MS = 5 * 60 * 1_000.0 }

    var deadlineMs: Double? = null
        private set
    var manuallyStopped = false
        private set

    fun leave(nowMs: Double, graceMs: Double = GRACE_MS) {
        // Only the first leave() sets the deadline; later calls keep it until clear() runs.
        if (deadlineMs == null) deadlineMs = nowMs + graceMs
    }
    fun expired(nowMs: Double) = deadlineMs?.let { nowMs >= it } ?: false
    fun remainingMs(nowMs: Double) = deadlineMs?.let { maxOf(0.0, it - nowMs) }
    fun clear() { deadlineMs = null }
    fun manualStop() { manuallyStopped = true; clear() }
    fun enterRecord() { manuallyStopped = false }
}
