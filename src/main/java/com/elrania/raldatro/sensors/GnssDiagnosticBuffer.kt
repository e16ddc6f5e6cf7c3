/*
 * Collects GNSS measurement epochs and satellite snapshots into small oldest-first queues, keeps
 * two support status strings, and counts rows lost to size limits or reported as lost. Producers
 * call epoch, satellites, lostEpoch and lostSatelliteSnapshot. A consumer periodically calls
 * drain, which filters by a minimum nanosecond time, converts times with the supplied function,
 * empties both queues and zeroes the drop counters. Every public instance method is synchronized,
 * so producers and the drainer share one lock. A dirty flag, set by resets, status changes and a
 * moved minimum, lets drain return null when there is nothing new to report.
 */
package com.elrania.raldatro.sensors

// Retains only bounded GNSS support evidence for the active recording.
class GnssDiagnosticBuffer {
    /**
     * Both status fields only ever hold a member of STATUSES, because the setters reject any other
     * value through require.
     */
    private var measurementStatus = "unavailable"
    private var satelliteStatus = "unavailable"
    private val epochs = ArrayDeque<Epoch>()
    private val satelliteSnapshots = ArrayDeque<Satellites>()
    /**
     * These counters accumulate between drains; drain reports them and then sets them back to
     * zero.
     */
    private var droppedEpochs = 0
    private var droppedMeasurements = 0
    private var droppedSatelliteSnapshots = 0
    private var droppedSatellites = 0
    /**
     * captureMinimumNanos is the lower bound checked when rows are inserted, and every drain
     * overwrites it. lastMinimumNanos is the previous drain's minimum, used to mark the buffer
     * dirty when the window moves.
     */
    private var captureMinimumNanos: Long? = null
    private var lastMinimumNanos: Long? = null
    /**
     * Starts true so the first drain returns a result even when no rows or drops exist.
     */
    private var dirty = true

    /**
     * Unlike resetCapture, this also returns both statuses to "unavailable".
     */
    @Synchronized fun reset() {
        measurementStatus = "unavailable"
        satelliteStatus = "unavailable"
        resetCapture()
    }

    @Synchronized fun resetCapture(minimumNanos: Long? = null) {
        epochs.clear(); satelliteSnapshots.clear()
        droppedEpochs = 0; droppedMeasurements = 0
        droppedSatelliteSnapshots = 0; droppedSatellites = 0
        // Clearing lastMinimumNanos makes the next drain treat its minimum as changed, so that
        // drain is dirty.
        captureMinimumNanos = minimumNanos; lastMinimumNanos = null; dirty = true
    }

    @Synchronized fun measurementsStatus(value: String) {
        // Repeating the current value leaves dirty untouched, so the "available" call made by each
        // epoch does not by itself force a non-null drain.
        require(value in STATUSES); if (value != measurementStatus) {
            measurementStatus = value; dirty = true
        }
    }

    @Synchronized fun satellitesStatus(value: String) {
        require(value in STATUSES); if (value != satelliteStatus) {
            satelliteStatus = value; dirty = true
        }
    }

    @Synchronized fun lostEpoch(measurementCount: Int = 0) {
        // Negative counts are clamped to zero, so a lost epoch adds one epoch and never lowers the
        // measurement counter.
        droppedEpochs++; droppedMeasurements += measurementCount.coerceAtLeast(0)
    }

    @Synchronized fun lostSatelliteSnapshot(satelliteCount: Int = 0) {
        droppedSatelliteSnapshots++; droppedSatellites += satelliteCount.coerceAtLeast(0)
    }

    @Synchronized fun epoch(
        receivedNanos: Long,
        measuredNanos: Long?,
        clock: Map<String, Any?>,
        measurements: List<Map<String, Any?>>,
        totalMeasurements: Int = measurements.size,
        elapsedRealtimeUncertaintyNanos: Double? = null,
        tracking: GnssTrackingEvidence? = null,
    ) {
        // A non-positive receive time is ignored completely: no status change and no drop is
        // counted.
        if (receivedNanos <= 0) return
        // The measured time is kept only if it is positive and not after the receive time.
        // Otherwise it is stored as null, which passes drain's measured-time check.
        val validMeasuredNanos =
            measuredNanos?.takeIf { it > 0 && it <= receivedNanos }
        // Support is marked available before the capture window check, so a
        // batch older than the current recording still counts as evidence
        // that measurements are supported.
        measurementsStatus("available")
        val minimum = captureMinimumNanos
        if (minimum != null) {
            if (receivedNanos < minimum) return
            // A measurement time before the capture start excludes the epoch
            // even when it was received afterwards.
            if (validMeasuredNanos?.let { it < minimum } == true) return
        }
        val selected = measurements.take(MAX_MEASUREMENTS).map { copyRow(it) }
        // Rows beyond MAX_MEASUREMENTS count as dropped. For example, a total of 200 with 128 kept
        // adds 72.
        droppedMeasurements += (totalMeasurements - selected.size).coerceAtLeast(0)
        // When the queue is full, the oldest epoch is evicted and its measurement rows are counted
        // as dropped, so at most MAX_EPOCHS (4) epochs are held.
        if (epochs.size == MAX_EPOCHS) {
            droppedEpochs++
            droppedMeasurements += epochs.removeFirst().measurements.size
        }
        // A NaN, infinite or negative uncertainty is stored as null.
        epochs.addLast(
            Epoch(
                receivedNanos = receivedNanos,
                measuredNanos = validMeasuredNanos,
                elapsedRealtimeUncertaintyNanos = elapsedRealtimeUncertaintyNanos
                    ?.takeIf { it.isFinite() && it >= 0.0 },
                clock = clock.toMap(),
                measurements = selected,
                tracking = tracking?.bounded(),
            ),
        )
    }

    @Synchronized fun satellites(
        receivedNanos: Long,
        satellites: List<Map<String, Any?>>,
        totalSatellites: Int = satellites.size,
    ) {
        // Satellite snapshots are filtered only by receive time, because they carry no measured
        // time.
        if (receivedNanos <= 0) return
        satellitesStatus("available")
        val minimum = captureMinimumNanos
        if (minimum != null && receivedNanos < minimum) return
        val selected = satellites.take(MAX_SATELLITES).map { copyRow(it) }
        droppedSatellites += (totalSatellites - selected.size).coerceAtLeast(0)
        // With a limit of 2, a third snapshot evicts the first one and adds that snapshot's
        // satellite count to droppedSatellites.
        if (satelliteSnapshots.size == MAX_SATELLITE_SNAPSHOTS) {
            droppedSatelliteSnapshots++
            droppedSatellites += satelliteSnapshots.removeFirst().satellites.size
        }
        satelliteSnapshots.addLast(Satellites(receivedNanos, selected))
    }

    // Transfers only evidence received (and, for epochs, measured) from the
    // minimum onward; older buffered rows are discarded with the rest.
    // Returns null when nothing changed since the previous drain.
    @Synchronized fun drain(
        timestamp: (Long) -> Double,
        minimumNanos: Long,
    ): Map<String, Any?>? {
        // Storing the minimum here makes later epoch and satellites calls reject anything older
        // than this drain's window.
        captureMinimumNanos = minimumNanos
        if (lastMinimumNanos != minimumNanos) {
            lastMinimumNanos = minimumNanos; dirty = true
        }
        val epochRows = epochs.filter {
            it.receivedNanos >= minimumNanos &&
                (it.measuredNanos == null || it.measuredNanos >= minimumNanos)
        }.map<Epoch, Map<String, Any?>> {
            mapOf(
                "timestampMs" to timestamp(it.receivedNanos),
                "measurementTimestampMs" to it.measuredNanos?.let(timestamp),
                "elapsedRealtimeUncertaintyNanos" to
                    it.elapsedRealtimeUncertaintyNanos,
                "clock" to it.clock,
                "measurements" to it.measurements,
            ) + (it.tracking?.let { evidence ->
                mapOf("tracking" to evidence.toMap())
            } ?: emptyMap())
        }
        val snapshots = satelliteSnapshots.filter {
            it.receivedNanos >= minimumNanos
        }.map {
            mapOf(
                "timestampMs" to timestamp(it.receivedNanos),
                "satellites" to it.satellites,
            )
        }
        // Rows that failed the filter are discarded here without being added to any drop counter.
        epochs.clear(); satelliteSnapshots.clear()
        // Null is returned only when the buffer is not dirty, no rows passed the filter, and all
        // four counters are zero.
        if (!dirty && epochRows.isEmpty() && snapshots.isEmpty() &&
            droppedEpochs == 0 && droppedMeasurements == 0 &&
            droppedSatelliteSnapshots == 0 && droppedSatellites == 0
        ) return null
        val result = mapOf(
            "measurementStatus" to measurementStatus,
            "satelliteStatus" to satelliteStatus,
            "epochs" to epochRows,
            "satelliteSnapshots" to snapshots,
            "droppedEpochs" to droppedEpochs,
            "droppedMeasurements" to droppedMeasurements,
            "droppedSatelliteSnapshots" to droppedSatelliteSnapshots,
            "droppedSatellites" to droppedSatellites,
        )
        // The result map already holds the counter values, so zeroing them afterwards does not
        // change what is returned.
        dirty = false; droppedEpochs = 0; droppedMeasurements = 0
        droppedSatelliteSnapshots = 0; droppedSatellites = 0
        return result
    }

    companion object {
        const val MAX_EPOCHS = 4
        const val MAX_SATELLITES = 128
        const val MAX_SATELLITE_SNAPSHOTS = 2
        const val MAX_MEASUREMENTS = 128
        private val STATUSES = setOf(
            "available",
            "unsupported",
            "unavailable",
            "permission_denied",
        )

        /**
         * Always returns a member of STATUSES, so the result is accepted by the status setters.
         */
        fun failureStatus(failure: Throwable): String = when (failure) {
            is SecurityException -> "permission_denied"
            is UnsupportedOperationException -> "unsupported"
            else -> "unavailable"
        }

        // Copies a row, also copying a nested "quality" map.
        private fun copyRow(row: Map<String, Any?>): Map<String, Any?> =
            LinkedHashMap<String, Any?>(row.size).also { copy ->
                for ((key, value) in row) {
                    // Only a "quality" map is given its own shallow copy; any other nested value
                    // stays shared with the caller's row.
                    copy[key] = if (key == "quality" && value is Map<*, *>) {
                        value.toMap()
                    } else {
                        value
                    }
                }
            }
    }

    private data class Epoch(
        val receivedNanos: Long,
        val measuredNanos: Long?,
        val elapsedRealtimeUncertaintyNanos: Double?,
        val clock: Map<String, Any?>,
        val measurements: List<Map<String, Any?>>,
        val tracking: GnssTrackingEvidence?,
    )

    private data class Satellites(
        val receivedNanos: Long,
        val satellites: List<Map<String, Any?>>,
    )
}
