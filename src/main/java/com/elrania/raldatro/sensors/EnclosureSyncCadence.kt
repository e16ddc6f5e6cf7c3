/*
 * Chooses the delay before the next clock-sync probe. When the clock's uncertainty is below the
 * target (1.5 ms while streaming, 8 ms otherwise), the clock sets the schedule. Otherwise the
 * fixed delays are used in turn, and the clock may adjust two of every three of them.
 */
package com.elrania.raldatro.sensors

import kotlin.math.max

internal class EnclosureSyncCadence {
    // Jittered probe delays in milliseconds, cycled in order.
    private val delays = longArrayOf(43, 67, 101, 137, 79, 113, 53, 149)
    private var phase = 0
    private var burst = 0
    private var guidance = 0

    fun reset() {
        phase = 0
        burst = 0
        guidance = 0
    }

    fun next(clock: EnclosureClock, now: Long, streaming: Boolean): Long {
        val target = if (streaming) 1.5 else 8.0
        val uncertainty = clock.uncertaintyMs(now)
        if (uncertainty != null && uncertainty < target) {
            burst = 0
            val primary = clock.nextSyncDelayMs(now, target)
            return clock.guideProbeDelayMs(
                now,
                primary,
                max(137L, primary - 50L),
                primary
            ) ?: primary
        }
        // Twelve uncertain probes in a row from the table are followed by one 2503 ms pause, after
        // which the count starts again.
        if (burst++ >= 12) {
            burst = 0
            return 2503
        }
        val primary = delays[phase].also { phase = (phase + 1) % delays.size }
        if (guidance++ % 3 != 0) {
            clock.guideProbeDelayMs(now, primary, 43, 149)?.let { return it }
        }
        return primary
    }
}
