/*
 * Keeps per-sensor counters of callbacks and rejected timestamps, plus the last received and
 * measured times. observe feeds these values, and snapshot reads them back as one map per sensor.
 */
package com.elrania.raldatro.sensors

internal class MountSensorHealth {
    private data class Stream(
        var callbacks: Long = 0,
        var rejected: Long = 0,
        var received: Long? = null,
        var measured: Long? = null,
    )

    /**
     * Insertion order fixes the snapshot order. These five names are reported even before any
     * callback, with zero counts and null times. Any unknown name is appended the first time
     * observe sees it.
     */
    private val streams =
        linkedMapOf(
            "attitude" to Stream(),
            "acceleration" to Stream(),
            "gravity" to Stream(),
            "rotation_rate" to Stream(),
            "uncalibrated_rotation_rate" to Stream(),
        )

    fun observe(
        sensor: String,
        measured: Long,
        received: Long,
        timestampRejected: Boolean,
    ) {
        val stream = streams.getOrPut(sensor) { Stream() }
        /**
         * Both counters stop at one billion instead of growing without bound.
         */
        stream.callbacks = minOf(1_000_000_000, stream.callbacks + 1)
        if (timestampRejected) {
            stream.rejected = minOf(1_000_000_000, stream.rejected + 1)
        }
        stream.received = received
        stream.measured = measured
    }

    fun snapshot(timestamp: (Long) -> Double): List<Map<String, Any?>> =
        streams.map { (sensor, stream) ->
            mapOf(
                "sensor" to sensor,
                "callbacks" to stream.callbacks,
                "timestampRejectedCount" to stream.rejected,
                "lastReceivedAtMs" to stream.received?.let(timestamp),
                "lastMeasurementAtMs" to stream.measured?.let(timestamp),
            )
        }
}
