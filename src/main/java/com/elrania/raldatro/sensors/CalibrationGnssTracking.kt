/*
 * Wraps Android GNSS measurement registration for calibration behind a GnssTrackingSession, to
 * which update and snapshot delegate. The session gets register as a function and wall-clock
 * milliseconds as its clock. register checks the API level, the LocationManager and measurement
 * support in turn, throwing GnssTrackingUnavailable at the first one that fails. It then registers
 * a callback asking for full tracking on the main executor. Each measurement event passes observe
 * whether full tracking is reported, or null when that can't be read. The lambda it returns
 * unregisters that same listener.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.location.GnssMeasurementRequest
import android.location.GnssMeasurementsEvent
import android.location.LocationManager
import android.os.Build

/** GNSS capability and registration boundary for calibration evidence. */
internal class CalibrationGnssTracking(private val context: Context) {
    private val session = GnssTrackingSession(
        register = ::register,
        now = { System.currentTimeMillis().toDouble() }
    )

    fun update(mountSessionId: String?, gpsActive: Boolean) =
        session.update(mountSessionId, gpsActive)

    fun snapshot() = session.snapshot()

    private fun register(observe: (Boolean?) -> Unit): () -> Unit {
        // Below Android S the platform is reported as unsupported, and registration is never
        // attempted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
            throw GnssTrackingUnavailable("android_api", true)
        }
        val manager = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
            ?: throw GnssTrackingUnavailable("location_manager")
        if (!manager.gnssCapabilities.hasMeasurements()) {
            throw GnssTrackingUnavailable("measurements_unsupported", true)
        }
        val listener = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
                val supported = try {
                    // The full-tracking flag can only be read from Android 14 (UPSIDE_DOWN_CAKE),
                    // and only when the event carries it. Otherwise observe gets null, meaning
                    // unknown.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                        event.hasIsFullTracking()
                    ) {
                        event.isFullTracking
                    } else null
                } catch (_: RuntimeException) {
                    null
                }
                observe(supported)
            }
        }
        try {
            val request = GnssMeasurementRequest.Builder()
                .setFullTracking(true)
                .build()
            if (!manager.registerGnssMeasurementsCallback(request, context.mainExecutor, listener)) {
                throw GnssTrackingUnavailable("registration_rejected")
            }
        } catch (error: RuntimeException) {
            // Any runtime exception in the block removes the listener first, so no half-made
            // registration remains. runCatching stops a failed unregister from hiding the original
            // error, which is then rethrown.
            runCatching { manager.unregisterGnssMeasurementsCallback(listener) }
            throw error
        }
        // The caller owns this function and must call it to stop receiving events.
        return { manager.unregisterGnssMeasurementsCallback(listener) }
    }
}
