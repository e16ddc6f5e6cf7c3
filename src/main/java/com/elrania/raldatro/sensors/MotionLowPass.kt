/*
 * Low-pass filters timestamped three-axis samples over a 60 ms sliding window: add interpolates
 * the window start, integrates kernel-weighted samples by trapezoids, and returns the normalized
 * average stamped 30 ms back, or null until the history covers the window.
 */
package com.elrania.raldatro.sensors

import kotlin.collections.ArrayDeque
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin

class MotionLowPass {
    private val samples = ArrayDeque<TimedVector>()

    fun add(nanos: Long, values: List<Double>): TimedVector? {
        if (values.size != 3 || values.any { !it.isFinite() }) return null
        val previous = samples.lastOrNull()?.nanos
        if (previous != null && nanos <= previous) return null
        // A gap over 100 ms restarts the history, so the next outputs stay null until 60 ms is
        // covered again.
        if (previous != null && nanos - previous > 100_000_000) samples.clear()
        samples.addLast(TimedVector(nanos, values.toList()))
        val cutoff = nanos - 60_000_000
        // Keeps exactly one sample at or before the cutoff so the window start can be
        // interpolated.
        while (samples.size > 2 && samples[1].nanos <= cutoff) samples.removeFirst()
        while (samples.size > 1_024) samples.removeFirst()
        if (samples.first().nanos > cutoff) return null
        val history = samples.toList()
        val left = history[0]
        val right = history[1]
        // Lies in [0, 1) because right is newer than the cutoff.
        val weight = (cutoff - left.nanos).toDouble() / (right.nanos - left.nanos)
        var previousTime = cutoff
        var totalWeight = 0.0
        val accumulated = DoubleArray(3)
        var pending = List(3) { left.values[it] + (right.values[it] - left.values[it]) * weight }
        // Trapezoidal integration of the kernel-weighted samples, starting at the interpolated cutoff point.
        for (sample in history.drop(1)) {
            val interval = (sample.nanos - previousTime).toDouble() / 1_000_000_000
            val firstWeight = kernel(nanos, previousTime) * interval / 2.0
            val secondWeight = kernel(nanos, sample.nanos) * interval / 2.0
            totalWeight += firstWeight + secondWeight
            for (axis in 0..2) {
                accumulated[axis] += pending[axis] * firstWeight + sample.values[axis] * secondWeight
            }
            previousTime = sample.nanos
            pending = sample.values
        }
        // The negated test also rejects NaN.
        if (!(totalWeight > 0.0)) return null
        val averaged = List(3) { accumulated[it] / totalWeight }
        return TimedVector(nanos - DELAY_NANOS, averaged)
    }

    fun clear() = samples.clear()

    // Hamming-windowed sinc centered DELAY_NANOS behind the current sample.
    private fun kernel(current: Long, then: Long): Double {
        val cutoff = current - DELAY_NANOS
        val distance = (then - cutoff).toDouble() / 1_000_000_000
        // At the window edges, ±0.03 s, the Hamming term drops to 0.08, so the oldest sample
        // weighs about 0.109 × 0.08 ≈ 0.009 against 1.0 at the centre.
        val radians = 2.0 * PI * 15.0 * distance
        val ideal = if (abs(radians) < 1e-10) 1.0 else sin(radians) / radians
        val window = 0.54 + 0.46 * cos(PI * distance / (DELAY_NANOS / 1_000_000_000.0))
        return ideal * window
    }

    companion object {
        const val DELAY_NANOS = 30_000_000L
    }
}
