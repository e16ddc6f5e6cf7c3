/*
 * Collects gyroscope readings from a calibrated and an uncalibrated stream and turns them into a
 * diagnostics entry on an observation map. Sensor descriptions and the uncalibrated status are set
 * through describeCalibrated and configureUncalibrated. accuracyChanged stores a pending accuracy
 * that the next recorded sample of that stream uses. The record methods check each reading and
 * either queue it or count it as dropped. attachTo decides whether there is anything to report and
 * then calls drain, which copies and empties the queues and counters, so each report covers only
 * what happened since the one before. resetCapture starts a new capture window, and samples
 * measured before it are ignored.
 */
package com.elrania.raldatro.sensors

/**
 * Raw samples and sensor metadata for native Android gyroscope diagnostics.
 *
 * Samples are kept in bounded queues and are drained into an observation only while the queues,
 * status changes, sensor descriptions, or drop counts have something to report.
 */
class GyroDiagnostics(
    private val epochMs: Double,
    private val originNanos: Long,
    private var rawSamples: Boolean = true,
) {
    private data class Sample(
        val timestampMs: Double,
        val measurementTimestampMs: Double,
        val values: List<Double>,
        val accuracy: Int,
        val bias: List<Double>? = null,
    ) {
        /**
         * The bias key appears only for uncalibrated samples, and toList gives the map its own
         * list instances.
         */
        fun snapshot(): Map<String, Any> =
            buildMap {
                put("timestampMs", timestampMs)
                put("measurementTimestampMs", measurementTimestampMs)
                put("values", this@Sample.values.toList())
                put("accuracy", accuracy)
                bias?.let { put("bias", it.toList()) }
            }
    }

    private val calibrated = ArrayDeque<Sample>()
    private val uncalibrated = ArrayDeque<Sample>()
    /**
     * A pending accuracy comes from accuracyChanged and is replaced by null once the next sample
     * of that stream is recorded.
     */
    private var calibratedAccuracy: Int? = null
    private var uncalibratedAccuracy: Int? = null
    private var calibratedSensor: GyroSensorDescription? = null
    private var uncalibratedSensor: GyroSensorDescription? = null
    /**
     * This starts as true, so the first drain carries the sensor descriptions, and it turns true
     * again whenever a description changes or the capture resets.
     */
    private var metadataPending = true
    /**
     * The status takes one of three values: "unsupported", "available" or "unavailable".
     */
    private var uncalibratedStatus = "unsupported"
    private var droppedCalibrated = 0
    private var droppedUncalibrated = 0
    /**
     * This is the status sent in the last attached entry. A null value makes the next attachTo
     * emit even when nothing else changed.
     */
    private var emittedStatus: String? = null
    // Measurements taken before this point are ignored after a capture reset.
    private var captureMinimumNanos: Long? = null

    /** Switching raw sample capture discards queued samples and pending accuracies. */
    fun setRawSamples(enabled: Boolean) {
        // Setting the same value again returns early, so queued samples survive.
        if (rawSamples == enabled) return
        rawSamples = enabled
        calibrated.clear()
        uncalibrated.clear()
        calibratedAccuracy = null
        uncalibratedAccuracy = null
    }

    fun describeCalibrated(description: GyroSensorDescription?) {
        // A description that fails sanitization is stored as null, and drain then leaves that key
        // out.
        calibratedSensor = description?.sanitized()
        metadataPending = true
    }

    fun configureUncalibrated(
        supported: Boolean,
        description: GyroSensorDescription?,
        register: () -> Boolean,
    ) {
        uncalibratedSensor = description?.sanitized()
        metadataPending = true
        uncalibratedStatus =
            when {
                !supported -> "unsupported"
                // register runs only when the sensor is supported. An exception from it counts the
                // same as a false result and gives "unavailable".
                try {
                    register()
                } catch (_: Exception) {
                    false
                }
                -> "available"
                else -> "unavailable"
            }
    }

    /** A rejected uncalibrated registration or sample makes the diagnostic unhealthy, not absent. */
    fun markUncalibratedUnavailable() {
        uncalibratedStatus = "unavailable"
    }

    fun accuracyChanged(
        isUncalibrated: Boolean,
        accuracy: Int,
    ) {
        val safe = validAccuracy(accuracy)
        if (isUncalibrated) uncalibratedAccuracy = safe else calibratedAccuracy = safe
    }

    fun recordCalibrated(
        measuredNanos: Long,
        receivedNanos: Long,
        values: List<Double>,
        accuracy: Int,
    ) {
        // Readings measured before the capture window are skipped without being counted as
        // dropped.
        captureMinimumNanos?.let { if (measuredNanos < it) return }
        if (!valid(measuredNanos, receivedNanos, values)) {
            droppedCalibrated += 1
            return
        }
        // With raw capture off, a valid reading is not queued but still uses up the pending
        // accuracy.
        if (!rawSamples) {
            calibratedAccuracy = null
            return
        }
        // A full queue evicts its oldest sample and counts it as dropped. For example, 130 valid
        // samples between drains leave the newest 128 and a drop count of 2.
        if (calibrated.size == MAX_SAMPLES) {
            calibrated.removeFirst()
            droppedCalibrated += 1
        }
        calibrated.addLast(
            Sample(
                timestamp(receivedNanos),
                timestamp(measuredNanos),
                values.toList(),
                calibratedAccuracy ?: validAccuracy(accuracy),
            ),
        )
        calibratedAccuracy = null
    }

    fun recordUncalibrated(
        measuredNanos: Long,
        receivedNanos: Long,
        values: List<Double>,
        bias: List<Double>,
        accuracy: Int,
    ) {
        captureMinimumNanos?.let { if (measuredNanos < it) return }
        // A bad uncalibrated reading is counted as dropped and also marks the stream unavailable.
        if (!valid(measuredNanos, receivedNanos, values) || !vector(bias)) {
            droppedUncalibrated += 1
            markUncalibratedUnavailable()
            return
        }
        // Any valid uncalibrated reading sets the status back to available, even after
        // configureUncalibrated reported it unavailable.
        uncalibratedStatus = "available"
        if (!rawSamples) {
            uncalibratedAccuracy = null
            return
        }
        if (uncalibrated.size == MAX_SAMPLES) {
            uncalibrated.removeFirst()
            droppedUncalibrated += 1
        }
        uncalibrated.addLast(
            Sample(
                timestamp(receivedNanos),
                timestamp(measuredNanos),
                values.toList(),
                uncalibratedAccuracy ?: validAccuracy(accuracy),
                bias.toList(),
            ),
        )
        uncalibratedAccuracy = null
    }

    fun drain(): Map<String, Any> =
        buildMap {
            put("uncalibratedStatus", uncalibratedStatus)
            put("calibratedSamples", calibrated.map(Sample::snapshot))
            put("uncalibratedSamples", uncalibrated.map(Sample::snapshot))
            put("droppedCalibratedSamples", droppedCalibrated)
            put("droppedUncalibratedSamples", droppedUncalibrated)
            // Descriptions go out only once per pending change, not in every drain.
            if (metadataPending) {
                calibratedSensor?.let { put("calibratedSensor", it.snapshot()) }
                uncalibratedSensor?.let { put("uncalibratedSensor", it.snapshot()) }
            }
            calibrated.clear()
            uncalibrated.clear()
            droppedCalibrated = 0
            droppedUncalibrated = 0
            metadataPending = false
        }

    fun attachTo(
        observation: Map<String, Any?>,
        measuredNanos: Long,
    ): Map<String, Any?> {
        // An observation measured before the capture window is returned unchanged and nothing is
        // drained.
        captureMinimumNanos?.let { if (measuredNanos < it) return observation }
        // With raw capture on, an entry is always attached, even when both queues are empty. With
        // it off, the entry is attached only for pending metadata, drops, or a status that differs
        // from the last one emitted.
        if (!rawSamples && !metadataPending && droppedCalibrated == 0 && droppedUncalibrated == 0 && uncalibratedStatus == emittedStatus) return observation
        emittedStatus = uncalibratedStatus
        // The + operator builds a new map, so the caller's observation is not changed.
        return observation + ("nativeDiagnostics" to mapOf("version" to "android-capture-v1", "gyro" to drain()))
    }

    /** Full rebind forgets queued rows, pending accuracies and the capture window. */
    fun clear() {
        // Sensor descriptions, metadataPending and the uncalibrated status are kept, while the
        // null emittedStatus makes the next attach report the status again.
        calibrated.clear()
        uncalibrated.clear()
        calibratedAccuracy = null
        uncalibratedAccuracy = null
        droppedCalibrated = 0
        droppedUncalibrated = 0
        captureMinimumNanos = null
        emittedStatus = null
    }

    fun resetCapture(minimumMeasurementNanos: Long) {
        calibrated.clear()
        uncalibrated.clear()
        droppedCalibrated = 0
        droppedUncalibrated = 0
        metadataPending = true
        emittedStatus = null
        // The window never starts before originNanos. For example, with an origin of 1000 and a
        // minimum of 500, the window starts at 1000.
        captureMinimumNanos = maxOf(originNanos, minimumMeasurementNanos)
    }

    /**
     * The timestamp converts nanoseconds since the origin into epoch milliseconds. For example,
     * with epochMs 1000.0, an origin of 5_000_000 and nanos of 7_500_000, the result is 1002.5.
     */
    private fun timestamp(nanos: Long): Double = epochMs + (nanos - originNanos) / 1_000_000.0

    /**
     * A valid vector has exactly three components, and all of them must be finite.
     */
    private fun vector(values: List<Double>) = values.size == 3 && values.all(Double::isFinite)

    /**
     * A reading is valid only if it was measured no earlier than the origin and received no
     * earlier than it was measured.
     */
    private fun valid(
        measured: Long,
        received: Long,
        values: List<Double>,
    ) = measured >= originNanos && received >= measured && vector(values)

    // Android accuracy values outside -1..3 are reported as -1.
    private fun validAccuracy(accuracy: Int): Int = if (accuracy in -1..3) accuracy else -1

    companion object {
        /**
         * This is the capacity of each queue on its own.
         */
        const val MAX_SAMPLES = 128
    }
}
