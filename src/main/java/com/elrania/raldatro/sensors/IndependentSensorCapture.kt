/*
 * Buffers validated sensor readings between completion points and reports them once completions
 * stop arriving often enough. offer checks each reading, thins each sensor to one queued sample
 * per 20 ms and keeps the queue bounded. complete, poll and flush decide whether to report, and
 * drain builds the report map while emptying the queue up to a cutoff. All times are nanoseconds
 * and are turned into report values by the supplied timestamp function.
 */
package com.elrania.raldatro.sensors

import kotlin.math.abs

internal class IndependentSensorCapture(
    private val originNanos: Long,
    private val requiredSensors: Set<CaptureSensor> = CaptureSensor.values().toSet()
) {
    private data class Sample(
        val sensor: CaptureSensor,
        val measured: Long,
        val received: Long,
        val values: List<Double>
    )

    /**
     * Oldest-first queue capped at MAX_SAMPLES; only readings measured after lastCompleteMeasured
     * enter it.
     */
    private val samples = ArrayDeque<Sample>()
    /**
     * Newest accepted measured time per sensor, used to reject out-of-order readings and to list
     * missingSensors.
     */
    private val latest = mutableMapOf<CaptureSensor, Long>()
    /**
     * Last queued measured time per sensor, used only for the 20 ms thinning.
     */
    private val retained = mutableMapOf<CaptureSensor, Long>()
    private var dropped = 0L
    private var minimumNanos = originNanos
    private var lastCompleteReceived = originNanos
    /**
     * One below origin so a reading measured exactly at originNanos still passes the measured >
     * lastCompleteMeasured check in offer.
     */
    private var lastCompleteMeasured = originNanos - 1
    private var lastReportedReceived = originNanos
    private var interrupted = false

    val pendingSamples: Int get() = samples.size

    /**
     * Returns true for any accepted reading, even one that thinning keeps out of the queue; a
     * rejected reading leaves all state unchanged.
     */
    fun offer(sensor: CaptureSensor, measured: Long, received: Long, values: List<Double>): Boolean {
        if (measured < minimumNanos ||
            measured > received ||
            received - measured > MAX_INPUT_AGE_NANOS ||
            values.size != sensor.dimensions ||
            values.any { !it.isFinite() }
        ) {
            return false
        }
        val latestSample = latest[sensor]
        // Readings must be strictly increasing per sensor, so a repeated timestamp is rejected.
        if (latestSample != null && measured <= latestSample) return false
        if (sensor == CaptureSensor.ATTITUDE) {
            // Attitude must be a unit quaternion; compare the squared norm against 1.
            val squaredNorm = values.sumOf { it * it }
            if (abs(squaredNorm - 1) > 0.002) return false
        }
        latest[sensor] = measured
        if (measured > lastCompleteMeasured) {
            val previous = retained[sensor]
            // With the previous queued sample at 40 ms, a reading at 55 ms is skipped (15 < 20)
            // and one at 60 ms is queued.
            if (previous == null || measured - previous >= SAMPLE_INTERVAL_NANOS) {
                retained[sensor] = measured
                // A full queue evicts its oldest entry, and the eviction is counted for the next
                // report.
                if (samples.count() == MAX_SAMPLES) {
                    samples.removeFirst()
                    dropped += 1
                }
                samples.addLast(Sample(sensor, measured, received, values.toList()))
            }
        }
        return true
    }

    fun poll(now: Long, timestamp: (Long) -> Double?): Map<String, Any?>? {
        // Both gaps must reach 100 ms: with the last completion at 0 and the last report at 50 ms,
        // now = 120 ms gives null and 150 ms reports.
        if (now - lastCompleteReceived < INTERRUPTION_NANOS || now - lastReportedReceived < REPORT_INTERVAL_NANOS) {
            return null
        }
        interrupted = true
        return drain(now, now, timestamp)
    }

    fun complete(measured: Long, received: Long, timestamp: (Long) -> Double?): Map<String, Any?>? {
        val result =
            if (interrupted || received - lastCompleteReceived >= INTERRUPTION_NANOS) {
                // After poll or flush has already reported, only report again if samples up to
                // measured remain; a plain long gap always reports, even with an empty sample
                // list.
                if (samples.any { it.measured <= measured } || !interrupted) {
                    drain(measured, received, timestamp)
                } else {
                    null
                }
            } else {
                null
            }
        // Trims the queue even when no report was built, so these samples never appear in a later
        // report.
        samples.removeAll { it.measured <= measured }
        // maxOf keeps the cutoff from moving backward when an older completion arrives.
        lastCompleteMeasured = maxOf(lastCompleteMeasured, measured)
        lastCompleteReceived = received
        interrupted = false
        dropped = 0
        return result
    }

    fun flush(now: Long, timestamp: (Long) -> Double?): Map<String, Any?>? {
        if (!interrupted && now - lastCompleteReceived < INTERRUPTION_NANOS) return null
        interrupted = true
        return drain(now, now, timestamp)
    }

    fun resetCapture(minimum: Long) {
        minimumNanos = maxOf(originNanos, minimum)
        samples.clear()
        dropped = 0
        // Restarts poll's report throttling from the new minimum.
        lastReportedReceived = minimumNanos
    }

    /**
     * Keeps minimumNanos and the completion times, so the gap checks continue from before.
     */
    fun clear() {
        samples.clear()
        latest.clear()
        retained.clear()
        dropped = 0
        interrupted = false
    }

    private fun drain(measured: Long, received: Long, timestamp: (Long) -> Double?): Map<String, Any?> {
        val drained = samples.filter { it.measured <= measured }
        samples.removeAll { it.measured <= measured }
        val payload = mapOf(
            "type" to "sensor",
            "timestampMs" to timestamp(received),
            "measurementTimestampMs" to timestamp(measured),
            "sensorSamples" to drained.map {
                mapOf(
                    "sensor" to it.sensor.wireName,
                    "timestampMs" to timestamp(it.received),
                    "measurementTimestampMs" to timestamp(it.measured),
                    "values" to it.values
                )
            },
            "missingSensors" to requiredSensors
                .filter { val value = latest[it]; value == null || measured - value >= INTERRUPTION_NANOS }
                .map { it.wireName },
            "sensorSamplesDroppedCount" to dropped
        )
        dropped = 0
        lastReportedReceived = received
        return payload
    }

    companion object {
        private const val SAMPLE_INTERVAL_NANOS = 20_000_000L
        const val INTERRUPTION_NANOS = 100_000_000L
        private const val REPORT_INTERVAL_NANOS = 100_000_000L
        private const val MAX_INPUT_AGE_NANOS = 500_000_000L
        const val MAX_SAMPLES = 128
    }
}
