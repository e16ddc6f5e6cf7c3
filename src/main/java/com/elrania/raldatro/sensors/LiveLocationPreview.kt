/*
 * Holds the newest valid location fix and exposes it as a map only when the caller says it is
 * visible. offer silently drops fixes with out-of-range coordinates, a negative time or a time no
 * newer than the stored fix.
 */
package com.elrania.raldatro.sensors

internal class LiveLocationPreview {
    data class Fix(
        val latitude: Double,
        val longitude: Double,
        val accuracy: Double?,
        val speed: Double?,
        val course: Double?,
        val elapsedNanos: Long,
        val recordingStartedAtMs: Double?
    )

    private var latest: Fix? = null

    fun offer(fix: Fix) {
        if (!fix.latitude.isFinite() ||
            fix.latitude !in -90.0..90.0 ||
            !fix.longitude.isFinite() ||
            fix.longitude !in -180.0..180.0 ||
            fix.elapsedNanos < 0
        ) {
            return
        }
        if (latest != null && fix.elapsedNanos <= latest!!.elapsedNanos) {
            return
        }
        latest = fix
    }

    fun clear() {
        latest = null
    }

    /**
     * Optional fields that are non-finite or negative become null; course is wrapped into 0 until
     * 360, so -90 becomes 270.
     */
    fun snapshot(nowNanos: Long, visible: Boolean): Map<String, Any?>? {
        val fix = latest ?: return null
        if (!visible) return null
        return mapOf(
            "latitude" to fix.latitude,
            "longitude" to fix.longitude,
            "accuracyMeters" to fix.accuracy?.takeIf { it.isFinite() && it >= 0 },
            "speedMps" to fix.speed?.takeIf { it.isFinite() && it >= 0 },
            "courseDeg" to fix.course?.takeIf { it.isFinite() }?.let { ((it % 360) + 360) % 360 },
            "fixTimestampMs" to fix.elapsedNanos / 1_000_000.0,
            "ageMs" to (nowNanos - fix.elapsedNanos).coerceAtLeast(0) / 1_000_000.0,
            "recordingStartedAtMs" to fix.recordingStartedAtMs
        )
    }
}
