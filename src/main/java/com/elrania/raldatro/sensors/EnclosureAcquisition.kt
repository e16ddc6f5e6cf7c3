/*
 * Keeps a random acquisition id that changes on each reset, plus diagnostics about resets and
 * rejected clock-sync exchanges. reset swaps the id, keeps its report in a history of the last
 * four and passes the report to onReset. observeClockExchange records any non-accepted result and,
 * for Invalidated only, also resets. snapshot reads the diagnostics, and clearDiagnostics zeroes
 * them without touching the id.
 */
package com.elrania.raldatro.sensors

import java.util.UUID

/** Tracks the current acquisition id, its recent resets and rejected clock exchanges. */
internal class EnclosureAcquisition(
    private val onReset: (Map<String, Any?>) -> Unit = {},
) {
    var id: String = UUID.randomUUID().toString()
        private set

    private var resetCount = 0L
    private val recentResets = ArrayDeque<Map<String, Any?>>()
    private var clockRejectionCount = 0L
    private var lastClockRejection: Map<String, Any?>? = null

    fun clearDiagnostics() {
        resetCount = 0L
        recentResets.clear()
        clockRejectionCount = 0L
        lastClockRejection = null
    }

    fun reset(reason: EnclosureResetReason, nowNanos: Long, detail: String? = null) {
        val previousId = id
        id = UUID.randomUUID().toString()
        // Counters are pre-incremented, so the first report has count 1. nowNanos / 1e6 gives
        // milliseconds as a Double, so 2_500_000 gives 2.5.
        val report = mapOf(
            "count" to ++resetCount,
            "reason" to reason.code,
            "timestampMs" to System.currentTimeMillis().toDouble(),
            "elapsedRealtimeMs" to nowNanos / 1e6,
            "previousAcquisitionId" to previousId,
            "acquisitionId" to id,
            "detail" to detail,
        )
        // Dropping the oldest report first caps the history at four reports.
        if (recentResets.size == 4) recentResets.removeFirst()
        recentResets.addLast(report)
        onReset(report)
    }

    fun observeClockExchange(
        result: ClockSyncResult,
        nowNanos: Long,
        roundTripMs: Double,
        uncertaintyMs: Double?,
    ) {
        val reason = when (result) {
            // Accepted exchanges leave the counters and the last rejection unchanged.
            ClockSyncResult.Accepted -> return
            is ClockSyncResult.Ignored -> when (result.cause) {
                ClockSyncIgnoredReason.HOST_TIMESTAMP_ORDER -> "receipt_order"
                ClockSyncIgnoredReason.OBSOLETE_EXCHANGE -> "stale_reply"
                ClockSyncIgnoredReason.ROUND_TRIP_LIMIT -> "round_trip_limit"
                ClockSyncIgnoredReason.DEVICE_TICK_ORDER -> "device_tick_order"
                ClockSyncIgnoredReason.DEVICE_PROCESSING -> "device_processing_time"
            }
            ClockSyncResult.Invalidated -> "contradictory_bounds"
        }
        lastClockRejection = mapOf(
            "count" to ++clockRejectionCount,
            "reason" to reason,
            "timestampMs" to System.currentTimeMillis().toDouble(),
            "elapsedRealtimeMs" to nowNanos / 1e6,
            "roundTripMs" to roundTripMs,
            "clockUncertaintyMs" to uncertaintyMs,
            "acquisitionReset" to (result == ClockSyncResult.Invalidated),
        )
        // The rejection is stored before reset runs, so its acquisitionReset flag and the reset
        // report describe the same event.
        if (result == ClockSyncResult.Invalidated)
            reset(EnclosureResetReason.CLOCK_CONTRADICTION, nowNanos)
    }

    // toList copies the history so a snapshot does not change with later resets.
    fun snapshot(): Map<String, Any?> = mapOf(
        "version" to "enclosure-acquisition-v1",
        "resetCount" to resetCount,
        "recentResets" to recentResets.toList(),
        "clockRejectionCount" to clockRejectionCount,
        "lastClockRejection" to lastClockRejection,
    )
}
