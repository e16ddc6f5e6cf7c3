/*
 * Decides from a stream of GPS readings whether the enclosure has stayed at rest. Each observe
 * call checks timing, accuracy and speed, and compares the position with an anchor stored in the
 * current window. A failed check records a reason code and restarts the window; a passing reading
 * with speed adds a fix to it. ready needs at least three accepted speed fixes spanning 1800 ms,
 * with the latest no more than 1500 ms old. blocker, message and snapshot report the result, and
 * observations must arrive in increasing measured time.
 */
package com.elrania.raldatro.sensors

import java.util.Locale
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.hypot

internal class EnclosureRestEvidence {
    private var observedAt: Double? = null
    /**
     * Current rejection code, or null when the latest reading passed; it starts at gps_missing so
     * nothing counts as ready before a first reading.
     */
    private var rejected: String? = "gps_missing"
    private var speed: Double? = null
    private var speedAt: Double? = null
    private var speedAccuracy: Double? = null
    private var accuracy: Double? = null
    private var first: Double? = null
    private var last: Double? = null
    private var fixes = 0
    /**
     * Latitude, longitude and accuracy of the first fix in this window that had a usable position;
     * later positions are measured against it.
     */
    private var anchor: Triple<Double, Double, Double>? = null
    private var positionAt: Double? = null
    private var confirmedAt: Double? = null
    private var lastResetReason: String? = null
    private var lastResetAt: Double? = null
    private var resets = 0

    /**
     * Drops the rest window and anchor but keeps the latest speed, accuracy and observedAt; a
     * non-finite time is stored as null.
     */
    private fun reset(reason: String, at: Double?) {
        first = null
        last = null
        fixes = 0
        anchor = null
        positionAt = null
        confirmedAt = null
        lastResetReason = reason
        lastResetAt = at?.takeIf { it.isFinite() }
        resets += 1
    }

    /**
     * Also forgets observedAt, so the next reading is not checked for ordering against earlier
     * ones.
     */
    fun clear() {
        reset("cleared", observedAt)
        observedAt = null
        speedAt = null
        speed = null
        speedAccuracy = null
        accuracy = null
        rejected = "gps_missing"
    }

    fun observe(
        measured: Double,
        received: Double,
        speed: Double?,
        speedAccuracy: Double?,
        accuracy: Double?,
        latitude: Double? = null,
        longitude: Double? = null
    ) {
        // Captured before being overwritten, because the ordering and age checks below compare
        // against the previous values.
        val previousObservation = observedAt
        val previousSpeedAt = speedAt
        // Set even when this reading is rejected, so the next reading must still be later than
        // this one.
        observedAt = measured.takeIf(Double::isFinite)
        this.accuracy = accuracy?.takeIf { it.isFinite() && it >= 0 }
        val hasPosition = latitude != null && longitude != null &&
            latitude.isFinite() && longitude.isFinite() &&
            latitude in -85.0..85.0 && longitude in -180.0..180.0
        val age = previousSpeedAt?.let { measured - it }
        // Checks run in order and the first match wins; for example, speed 0.3 with speed accuracy
        // 0.3 passes the 0.5 accuracy limit, but 0.3 + 0.3 = 0.6 > 0.5 gives gps_moving.
        val pending: String? = when {
            !measured.isFinite() || !received.isFinite() || measured > received -> "gps_timing"
            received - measured > 1_500.0 -> "gps_stale"
            previousObservation != null && measured <= previousObservation -> "gps_timing"
            accuracy == null || !accuracy.isFinite() ||
                accuracy !in 0.0..15.0 -> "gps_position_accuracy"
            speed != null && (!speed.isFinite() || speed < 0) -> "gps_speed_missing"
            speed != null && (speedAccuracy == null || !speedAccuracy.isFinite() || speedAccuracy < 0) ->
                "gps_speed_accuracy_missing"
            speed != null && speedAccuracy!! > 0.5 -> "gps_speed_accuracy"
            speed != null && speed + speedAccuracy!! > 0.5 -> "gps_moving"
            // A reading without speed is accepted only if a speed fix came within 1500 ms by both
            // clocks, an anchor exists and a position was seen within 1500 ms.
            speed == null && (age == null || age !in 0.0..1_500.0 ||
                received - previousSpeedAt!! > 1_500.0) -> "gps_speed_missing"
            speed == null && (!hasPosition || anchor == null ||
                (positionAt?.let { measured - it > 1_500.0 } ?: true)) -> "gps_position_missing"
            else -> null
        }
        // Flat-earth distance using radius 6,371,000 m, allowed up to both accuracies plus 1 m;
        // with accuracies 5 and 4 the limit is 10 m, and a 0.0001° latitude shift of about 11.1 m
        // counts as departure.
        val rejection = pending ?: if (hasPosition && anchor != null) {
            val (anchorLatitude, anchorLongitude, anchorAccuracy) = anchor!!
            val east = (longitude!! - anchorLongitude) * PI / 180 * 6_371_000.0 * cos(anchorLatitude * PI / 180)
            val north = (latitude!! - anchorLatitude) * PI / 180 * 6_371_000.0
            if (hypot(east, north) > anchorAccuracy + accuracy!! + 1.0) "gps_departure" else null
        } else null
        // Speed fields change only when a speed is given, so position-only readings leave the last
        // speed for message and snapshot.
        speed?.let {
            this.speed = it.takeIf { value -> value.isFinite() && value >= 0 }
            this.speedAccuracy = speedAccuracy?.takeIf { value -> value.isFinite() && value >= 0 }
        }
        rejected = rejection
        // Clearing speedAt makes any following reading without speed fail with gps_speed_missing
        // until a new speed fix is accepted.
        if (rejection != null) {
            reset(rejection, measured)
            speedAt = null
            return
        }
        // A position-only reading refreshes positionAt but adds no fix and does not extend the
        // window.
        if (speed == null) {
            positionAt = measured
            return
        }
        // A gap of more than 1500 ms restarts the window instead of rejecting the reading, so this
        // fix becomes the new first.
        if (previousSpeedAt != null && measured - previousSpeedAt > 1_500.0) {
            reset("gps_gap", measured)
        }
        speedAt = measured
        if (first == null) {
            first = measured
        }
        last = measured
        fixes += 1
        if (hasPosition) {
            if (anchor == null) {
                anchor = Triple(latitude!!, longitude!!, accuracy!!)
            }
            positionAt = measured
        }
        // Records the received time of the first reading that makes the window ready.
        if (ready(received) && confirmedAt == null) {
            confirmedAt = received
        }
    }

    /**
     * For example, fixes at 0, 900 and 1800 span 1800 ms, so this is true when now is in
     * 1800..3300 and not before observedAt.
     */
    fun ready(now: Double): Boolean {
        val firstAt = first ?: return false
        val lastAt = last ?: return false
        if (rejected != null || fixes < 3 || !now.isFinite() ||
            now < (observedAt ?: lastAt) || now - lastAt > 1_500.0
        ) {
            return false
        }
        return lastAt - firstAt >= 1_800.0
    }

    fun blocker(now: Double): String? {
        val observed = observedAt ?: return rejected ?: "gps_missing"
        if (!now.isFinite() || now < observed) return "gps_timing"
        if (now - observed > 1_500.0) return "gps_stale"
        // Readings can be fresh while the last accepted speed fix is old, as happens with a run of
        // position-only readings.
        if (rejected == null && (speedAt == null || now - speedAt!! > 1_500.0)) return "gps_stale"
        return rejected ?: if (ready(now)) null else "gps_settling"
    }

    /**
     * Codes without their own branch, such as gps_settling, get the generic confirming text.
     */
    fun message(now: Double): String? {
        val value = blocker(now) ?: return null
        fun decimal(item: Double?) = item?.let { "%.2f".format(Locale.US, it) } ?: "unavailable"
        return when (value) {
            "gps_moving", "gps_departure" -> "Stay parked: GPS detects movement or departure"
            "gps_stale" -> "Waiting for fresh GPS to confirm the enclosure is parked"
            "gps_speed_missing" -> "Waiting for fresh GPS speed to confirm a stop"
            "gps_speed_accuracy_missing" -> "Waiting for GPS speed accuracy to confirm a stop"
            "gps_speed_accuracy" -> "Waiting for GPS speed accuracy (${decimal(speedAccuracy)} > 0.50 m/s)"
            "gps_position_accuracy" -> "Waiting for GPS position accuracy (${decimal(accuracy)} m; limit 15 m)"
            "gps_timing" -> "Waiting for correctly timed GPS readings"
            "gps_position_missing" -> "Waiting for GPS position to check for departure"
            "gps_missing" -> "Waiting for fresh GPS to confirm the enclosure is parked"
            else -> "Confirming parked GPS readings"
        }
    }

    fun snapshot(now: Double): Map<String, Any?> {
        val firstAt = first
        val lastAt = last
        val span = if (firstAt != null && lastAt != null) lastAt - firstAt else null
        // Null when now is before the last speed fix or not finite.
        val age = speedAt?.let { now - it }?.takeIf { it.isFinite() && it >= 0 }
        return mapOf(
            "policy" to "phone-parked-v2",
            "ready" to ready(now),
            "blocker" to blocker(now),
            "message" to message(now),
            "speedMps" to speed,
            "speedAccuracyMps" to speedAccuracy,
            "accuracyMeters" to accuracy,
            "fixCount" to fixes,
            "spanMs" to span,
            "speedAgeMs" to age,
            "windowStartedAtMs" to first,
            "confirmedAtMs" to confirmedAt,
            "resetCount" to resets,
            "lastResetReason" to lastResetReason,
            "lastResetAtMs" to lastResetAt
        )
    }
}
