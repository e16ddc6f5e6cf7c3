/*
 * Turns timestamped acceleration and rotation-rate samples, plus optional reference gravity and
 * attitude, into frames on a fixed 20 ms grid. Each rotation-rate arrival in add queues grid ticks
 * up to its timestamp. drain then walks the ticks oldest first and interpolates every stream at
 * the tick time. Each tick is emitted, dropped, or left queued until later samples arrive. The
 * histories, the tick queue and nextFrameNanos are shared state; clear empties them but leaves the
 * counters untouched.
 */
package com.elrania.raldatro.sensors

import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Buffers hardware IMU streams and resamples them onto a shared 50 Hz grid driven by the
 * rotation-rate timestamps.
 */
internal class RawImuSynchronizer(
    private val withPlatformReference: Boolean = false
) {
    /**
     * Counts every rejected motion sample and every discarded tick, so expired ticks are counted
     * here and also in expiredFrames.
     */
    var droppedCount: Long = 0
        private set
    var oversizedBrackets: Long = 0
        private set
    var missingLowerBrackets: Long = 0
        private set
    var expiredFrames: Long = 0
        private set
    /**
     * Names the motion streams that blocked the most recent drain; each drain resets it to empty.
     */
    var waitingFor: List<String> = emptyList()
        private set
    val pendingFrames: Int get() = ticks.size

    private val histories = ImuVector.entries.associateWith { mutableListOf<Sample>() }
    private val referenceGravity = mutableListOf<Sample>()
    private val referenceAttitude = mutableListOf<Sample>()
    private val ticks = ArrayDeque<Tick>()
    /**
     * Grid time of the next tick still to be queued; it is null until the first rotation sample
     * arrives and again after clear.
     */
    private var nextFrameNanos: Long? = null

    fun addReference(gravity: Boolean, nanos: Long, received: Long, values: List<Double>) {
        if (!withPlatformReference) return
        val history = if (gravity) referenceGravity else referenceAttitude
        // A sample stamped later than its arrival, or more than 500 ms old when it arrives, is
        // ignored, and unlike in add it is not counted.
        if (received < nanos || received - nanos > MAX_AGE_NANOS) return
        val expectedSize = if (gravity) 3 else 4
        if (values.size != expectedSize || values.any { !it.isFinite() }) return
        // The attitude must be a unit quaternion, so squared components summing to 1.003 are
        // rejected because they miss 1 by more than 0.002.
        if (!gravity && abs(values.sumOf { it * it } - 1.0) > 0.002) return
        // Timestamps must strictly increase, so duplicates and out-of-order samples are skipped.
        if (history.lastOrNull()?.nanos?.let { nanos <= it } == true) return

        history += Sample(nanos, values.toList())
        // Keeps at most 128 samples. It drops the oldest only while the second-oldest is more than
        // 600 ms behind the newest, so one sample just outside that window stays as a lower
        // bracket.
        while (
            history.size > 128 ||
            history.size > 2 && nanos - history[1].nanos > 600_000_000L
        ) history.removeAt(0)
    }

    fun add(kind: ImuVector, nanos: Long, received: Long, values: List<Double>) {
        val history = histories.getValue(kind)
        val lastNanos = history.lastOrNull()?.nanos
        val invalidTimestamp = received < nanos ||
            received - nanos > MAX_AGE_NANOS
        if (invalidTimestamp ||
            values.size != 3 ||
            lastNanos?.let { nanos <= it } == true
        ) {
            droppedCount++
            return
        }
        if (values.any { !it.isFinite() }) {
            droppedCount++
            return
        }
        history += Sample(nanos, values.toList())
        while (
            history.size > 128 ||
            history.size > 2 && nanos - history[1].nanos > 600_000_000L
        ) history.removeAt(0)

        if (kind != ImuVector.ROTATION_RATE) return
        // The first rotation sample, or one after a gap over 100 ms, restarts the grid at its own
        // timestamp instead of backfilling the gap.
        if (lastNanos == null || nanos - lastNanos > MAX_BRACKET_NANOS) {
            nextFrameNanos = nanos
        }
        var tickNanos = nextFrameNanos ?: nanos
        // With the next tick due at 1000 ms and a sample at 1045 ms, ticks are queued at 1000,
        // 1020 and 1040 ms, and the next tick becomes due at 1060 ms.
        while (tickNanos <= nanos) {
            ticks += Tick(tickNanos, received)
            // The queue holds at most 32 ticks, so the oldest is discarded when it overflows.
            if (ticks.size > 32) {
                ticks.removeFirst()
                droppedCount++
            }
            tickNanos += FRAME_INTERVAL_NANOS
        }
        nextFrameNanos = tickNanos
    }

    fun drain(received: Long): List<SynchronizedRawImu> {
        val out = mutableListOf<SynchronizedRawImu>()
        waitingFor = emptyList()
        while (ticks.isNotEmpty()) {
            val tick = ticks.first()
            // A tick expires once it has waited over 100 ms since it was queued, or once its grid
            // time is over 500 ms behind now.
            if (received - tick.received > MAX_WAIT_NANOS ||
                received - tick.nanos > MAX_AGE_NANOS
            ) {
                ticks.removeFirst()
                droppedCount++
                expiredFrames++
                continue
            }
            val acceleration = interpolate(histories.getValue(ImuVector.ACCELERATION), tick.nanos)
            val rotation = interpolate(histories.getValue(ImuVector.ROTATION_RATE), tick.nanos)
            val motion = listOf(acceleration, rotation)
            val blocked = motion.mapIndexedNotNull { index, bracket ->
                if (bracket.waiting) index else null
            }
            // A bracket with no values that is not waiting can never resolve, because it lacks a
            // lower sample or spans too wide a gap. Such a tick is dropped before the waiting
            // check so it cannot stall the ticks behind it.
            if (motion.any { it.values == null && !it.waiting }) {
                ticks.removeFirst()
                droppedCount++
                continue
            }
            // Processing stops at the first tick that still needs a later motion sample, so frames
            // stay in time order.
            if (blocked.isNotEmpty()) {
                waitingFor = blocked.map { ImuVector.entries[it].name.lowercase() }
                break
            }

            val gravity = if (withPlatformReference) {
                interpolate(referenceGravity, tick.nanos, countMissing = false)
            } else Bracket()
            val attitude = if (withPlatformReference) {
                interpolate(
                    referenceAttitude,
                    tick.nanos,
                    countMissing = false,
                    sameHemisphere = true
                )
            } else Bracket()
            // The reference streams are optional: a tick waits for them for at most 40 ms after it
            // was queued, and after that it is emitted without them.
            if (withPlatformReference &&
                (gravity.waiting || attitude.waiting) &&
                received - tick.received < OPTIONAL_WAIT_NANOS
            ) break
            ticks.removeFirst()
            out += SynchronizedRawImu(
                tick.nanos,
                acceleration.values!!,
                rotation.values!!,
                rotation.before,
                rotation.after
            )
            // Reference values are attached only when both gravity and attitude resolved.
            if (gravity.values != null && attitude.values != null) {
                out[out.lastIndex] = out.last().copy(
                    referenceGravity = gravity.values,
                    referenceQuaternion = attitude.values
                )
            }
        }
        return out
    }

    fun clear() {
        histories.values.forEach { it.clear() }
        referenceGravity.clear()
        referenceAttitude.clear()
        ticks.clear()
        nextFrameNanos = null
        waitingFor = emptyList()
    }

    private fun interpolate(
        history: List<Sample>,
        nanos: Long,
        countMissing: Boolean = true,
        sameHemisphere: Boolean = false
    ): Bracket {
        if (history.isEmpty()) return Bracket(waiting = true)
        val afterIndex = history.indexOfFirst { it.nanos >= nanos }
        if (afterIndex < 0) return Bracket(waiting = true)
        val after = history[afterIndex]
        if (after.nanos == nanos) return Bracket(after.values, before = nanos, after = nanos)
        // The tick falls before the oldest retained sample, so there is no lower bracket.
        if (afterIndex == 0) {
            if (countMissing) missingLowerBrackets++
            return Bracket()
        }
        val before = history[afterIndex - 1]
        if (after.nanos - before.nanos > MAX_BRACKET_NANOS) {
            if (countMissing) oversizedBrackets++
            return Bracket()
        }
        // With samples at 100 ms and 120 ms and a tick at 110 ms, the fraction is 0.5.
        val fraction = (nanos - before.nanos).toDouble() / (after.nanos - before.nanos).toDouble()
        // Flip the later quaternion into the same hemisphere so interpolation takes the short path.
        val sign = if (sameHemisphere) {
            if (before.values.indices.sumOf { axis ->
                before.values[axis] * after.values[axis]
            } < 0.0) -1.0 else 1.0
        } else 1.0
        val values = before.values.indices.map { axis ->
            before.values[axis] + (after.values[axis] * sign - before.values[axis]) * fraction
        }
        // Only interpolated quaternions are renormalized back to unit length; vectors are divided
        // by 1.
        val magnitude = if (sameHemisphere) {
            sqrt(values.sumOf { it * it })
        } else 1.0
        // A result with near-zero length cannot be normalized, so it is reported as unavailable.
        if (magnitude < 1e-12) return Bracket()
        return Bracket(
            values.map { it / magnitude },
            before = before.nanos,
            after = after.nanos
        )
    }

    private data class Sample(val nanos: Long, val values: List<Double>)
    private data class Tick(val nanos: Long, val received: Long)
    /**
     * Null values with waiting false mean no usable sample pair exists. The before and after
     * fields carry the bracketing sample times into the emitted frame.
     */
    private data class Bracket(
        val values: List<Double>? = null,
        val waiting: Boolean = false,
        val before: Long = 0L,
        val after: Long = 0L
    )

    companion object {
        const val FRAME_INTERVAL_NANOS = 20_000_000L
        private const val MAX_BRACKET_NANOS = 100_000_000L
        private const val MAX_WAIT_NANOS = 100_000_000L
        private const val OPTIONAL_WAIT_NANOS = 40_000_000L
        /**
         * A sample or tick older than this age, 500 ms, is discarded.
         */
        private const val MAX_AGE_NANOS = 500_000_000L
    }
}
