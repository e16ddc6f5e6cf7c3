/*
 * Binds one GNSS tracking registration to the mount session that has GPS active, and records its
 * lifecycle in an evidence state that snapshot() reads. On a change of owner, update() bumps a
 * generation counter, releases the old registration, stops the evidence with a reason, then
 * registers for the new owner. Callbacks from stale registrations are dropped by checking the
 * generation and owner they captured.
 */
package com.elrania.raldatro.sensors

internal class GnssTrackingSession(
    private val register: ((Boolean?) -> Unit) -> (() -> Unit),
    private val now: () -> Double
) {
    private val evidence = CalibrationGnssTrackingState()
    private var owner: String? = null
    private var release: (() -> Unit)? = null
    private var generation = 0L

    fun update(mountSessionId: String?, gpsActive: Boolean) {
        val nextOwner = mountSessionId.takeIf { gpsActive }
        // Repeated calls with the same effective owner, including null to null, leave the current
        // registration untouched.
        if (owner == nextOwner) return
        generation += 1
        val previousRelease = release
        release = null
        owner = nextOwner
        previousRelease?.let(::invokeCatching)
        evidence.stop(
            now(),
            when {
                mountSessionId == null -> "mount_ended"
                !gpsActive -> "gps_stopped"
                else -> "session_changed"
            }
        )
        if (nextOwner == null) return

        val startedGeneration = generation
        evidence.request(now())
        try {
            release = register { nativeValue ->
                if (generation == startedGeneration && owner == nextOwner) {
                    evidence.observe(now(), nativeValue)
                }
            }
            evidence.registered(now())
        } catch (exception: GnssTrackingUnavailable) {
            evidence.unavailable(now(), exception.reason, exception.unsupported)
        } catch (_: SecurityException) {
            evidence.unavailable(now(), "permission_denied")
        } catch (_: RuntimeException) {
            evidence.unavailable(now(), "registration_failed")
        }
    }

    fun snapshot(): Map<String, Any?> = evidence.snapshot()

    private fun invokeCatching(action: () -> Unit) {
        try {
            action()
        } catch (_: Throwable) {
            // Failures while releasing the previous registration are ignored.
        }
    }
}
