/*
 * Stateless timing checks: a watchdog flags a location failure while recording once no fix has
 * arrived for over 15 s, and freshMotion tests for motion within 100 ms.
 */
package com.elrania.raldatro.sensors

internal object MountMotionPolicy {
    const val LOCATION_TIMEOUT_NANOS = 15_000_000_000L
        const val CORRELATION_WINDOW_NANOS = 100_000_000L

        fun watchdog(
                recording: Boolean,
                nowNanos: Long,
                lastLocationNanos: Long,
                        ): MountWatchdogFailure? = when {
                    !recording -> null
                    nowNanos - lastLocationNanos > LOCATION_TIMEOUT_NANOS -> MountWatchdogFailure.LOCATION
                        else -> null
                }

        /**
         * A motion time later than now is never fresh.
         */
        fun freshMotion(hasMotion: Boolean, nowNanos: Long, lastMotionNanos: Long): Boolean =
        hasMotion && nowNanos >= lastMotionNanos && nowNanos - lastMotionNanos < CORRELATION_WINDOW_NANOS
}
