/*
 * Records the lifecycle of one GNSS measurement registration as a status string with timestamps,
 * so snapshot can report it as a map. request resets every field and starts a new attempt, and
 * registered, unavailable, observe and stop then move the status on. Every method synchronizes on
 * the instance, so calls from callback threads see consistent fields.
 */
package com.elrania.raldatro.sensors

/** Owns the GNSS-measurement registration lifecycle for calibration evidence. */
internal class CalibrationGnssTrackingState {
    private var status = "inactive"
    private var requestedAt: Double? = null
    private var registeredAt: Double? = null
    private var stoppedAt: Double? = null
    private var reason: String? = null
    private var observed: Boolean? = null
    private var observedAt: Double? = null

    @Synchronized
    fun request(time: Double) {
        status = "requesting"
        requestedAt = time
        registeredAt = null
        stoppedAt = null
        reason = null
        observed = null
        observedAt = null
    }

    @Synchronized
    fun registered(time: Double) {
        status = "registered"
        registeredAt = time
    }

    @Synchronized
    fun unavailable(time: Double, why: String, unsupported: Boolean = false) {
        status = if (unsupported) "unsupported" else "failed"
        stoppedAt = time
        reason = why
    }

    @Synchronized
    fun observe(time: Double, fullTracking: Boolean?) {
        // Observations that arrive before registration, or after a stop or failure, are dropped.
        if (status != "registered") return
        observed = fullTracking
        observedAt = time
    }

    @Synchronized
    fun stop(time: Double, why: String) {
        // Only a live attempt can be stopped, so a recorded failed or unsupported status keeps its
        // reason.
        if (status != "registered" && status != "requesting") return
        status = "stopped"
        stoppedAt = time
        reason = why
    }

    @Synchronized
    fun snapshot() = mapOf(
        "version" to "calibration-gnss-request-v1",
        "status" to status,
        "requestedAtMs" to requestedAt,
        "registeredAtMs" to registeredAt,
        "stoppedAtMs" to stoppedAt,
        "stopReason" to reason,
        "observedFullTracking" to observed,
        "observedAtMs" to observedAt
    )
}
