/*
 * Keeps an interval of possible host-minus-device offsets in nanoseconds and uses it to turn
 * device microsecond ticks into host nanosecond timestamps. The two synchronize methods turn one
 * timed exchange into an offset bound. bound() intersects that bound with the stored interval
 * after widening the interval by 100 ppm of the host time since the last bound, and an empty
 * intersection resets all state. map() works only within 30 s of the last accepted sync. It
 * tightens the upper bound from each tick, may shift the interval center by the learning model's
 * predicted change, and rejects results that are too uncertain, in the future, stale or not
 * advancing.
 */
package com.elrania.raldatro.sensors

import kotlin.math.max
import kotlin.math.min

/**
 * Device/host clock model. The host-minus-device offset is kept as an interval that is
 * intersected across sync exchanges and mapped ticks, widening by 100 ppm of elapsed
 * time. Device ticks are 32-bit microsecond counters (one wrap is about 71.6 minutes)
 * and are unwrapped against the latest reference tick.
 */
internal class EnclosureClock(
    private val learning: EnclosureClockLearning = EnclosureClockLearning(),
) {
    /**
     * Latest unwrapped device tick in microseconds; unwrap() aligns new ticks against it, and it
     * is null until a sync is accepted.
     */
    private var referenceUs: Long? = null
    /**
     * Offset bounds in nanoseconds, meaning host time minus device tick times 1000; they stay
     * infinite until the first bound.
     */
    private var lower = Double.NEGATIVE_INFINITY
    private var upper = Double.POSITIVE_INFINITY
    /**
     * Host time of the last accepted sync; zero means not synced, and every query treats it so.
     */
    private var syncedAt = 0L
    /**
     * Host time the interval was last moved, by a sync or a map; drift widening is measured from
     * here.
     */
    private var boundedAt = 0L
    /**
     * Offset chosen by the last map(); uncertaintyMs centers on it instead of the midpoint.
     */
    private var selectedOffset: Double? = null
    private var mappingMarginNs = 0.0
    /**
     * Device nanoseconds of the latest sync tick, used as the epoch for learning.offsetChange.
     */
    private var synchronizedDeviceNanos = 0L
    private var predictionClamps = 0L
    private var learnedFrames = 0L
    /**
     * Timestamp resolution in nanoseconds; it loosens the lower bound and the device processing
     * check.
     */
    private var timestampResolutionNs = 0.0
    private var lastMappedTick: Long? = null
    private var lastMappedNanos: Long? = null

    /** Also drops accepted state. */
    fun configureResolutionUs(resolution: Double) {
        require(resolution in 0.0..1_000.0)
        reset()
        timestampResolutionNs = resolution * 1_000.0
    }

    fun reset() {
        referenceUs = null; lower = Double.NEGATIVE_INFINITY; upper = Double.POSITIVE_INFINITY
        syncedAt = 0L; boundedAt = 0L; selectedOffset = null
        mappingMarginNs = 0.0
        lastMappedTick = null; lastMappedNanos = null
        synchronizedDeviceNanos = 0L; learnedFrames = 0L; predictionClamps = 0L
        learning.reset()
    }

    fun unwrap(tickUs: Long): Long {
        val previous = referenceUs ?: return tickUs
        // Puts the tick in the reference's 32-bit window, then moves it one wrap if it lands more
        // than half a wrap away; previous 0x1_FFFF_FF00 with tick 0x10 gives 0x1_0000_0010, which
        // is moved up to 0x2_0000_0010.
        var unwrapped = (previous and 0xffff_ffffL.inv()) + tickUs
        if (unwrapped - previous > 0x8000_0000L) unwrapped -= 1L shl 32
        if (previous - unwrapped > 0x8000_0000L) unwrapped += 1L shl 32
        return unwrapped
    }

    fun synchronize(sent: Long, received: Long, rxUs: Long, txUs: Long): ClockSyncResult {
        if (received < sent) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.HOST_TIMESTAMP_ORDER)
        // Refuse exchanges that completed before the latest accepted bound.
        if (received < boundedAt) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.OBSOLETE_EXCHANGE)
        val roundTrip = received - sent
        if (roundTrip > 100_000_000L) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.ROUND_TRIP_LIMIT)
        // The reply tick must follow the receive tick, so a tx more than half a wrap behind rx is
        // moved forward one wrap.
        val rx = unwrap(rxUs); val tx = unwrap(txUs).let { if (it < rx && rx - it > 0x8000_0000L) it + (1L shl 32) else it }
        if (tx < rx) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_TICK_ORDER)
        // Device time between rx and tx, less the resolution, cannot exceed the host round trip.
        if ((tx - rx) * 1_000 - timestampResolutionNs > roundTrip) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_PROCESSING)
        // Example: sent 1_000_000_000, received 1_002_000_000, rx 500, tx 600 and zero resolution
        // give margin 200, lo 999_499_800 and hi 1_001_400_200.
        val margin = roundTrip * 0.0001
        val lo = sent - rx * 1_000.0 - timestampResolutionNs - margin
        val hi = received - tx * 1_000.0 + margin
        if (!bound(lo, hi, tx, received)) return ClockSyncResult.Invalidated
        // (rx + tx) * 500 is the midpoint device time in nanoseconds; 500 and 600 give 550_000.
        learning.observe(sent, received, (rx + tx) * 500, lo, hi, false)
        return ClockSyncResult.Accepted
    }

    // The later of the acknowledgement and the notification closes the round trip;
    // each device tick must not be later than its own host arrival.
    fun synchronizeAcknowledged(
        sent: Long,
        acknowledged: Long,
        notified: Long,
        rxUs: Long,
        ackUs: Long,
        txUs: Long,
    ): ClockSyncResult {
        // The round trip counts as closed only when both events are in, so the later host time is
        // used.
        val accepted = max(acknowledged, notified)
        if (minOf(acknowledged, notified) < sent) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.HOST_TIMESTAMP_ORDER)
        // Same as synchronize(): refuse exchanges older than the latest bound.
        if (accepted < boundedAt) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.OBSOLETE_EXCHANGE)
        val outerRoundTrip = accepted - sent
        if (outerRoundTrip > 100_000_000L) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.ROUND_TRIP_LIMIT)
        val rx = unwrap(rxUs)
        // Each later device tick is aligned forward of the one before it, in the same way as in
        // synchronize().
        val firstTx = ackUs.acknowledgedAfter(rx)
        val secondTx = txUs.acknowledgedAfter(firstTx)
        if (firstTx < rx || secondTx < firstTx) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_TICK_ORDER)
        // Each device interval must fit within the host interval of its own event.
        if ((firstTx - rx) * 1_000 - timestampResolutionNs > acknowledged - sent || (secondTx - rx) * 1_000 - timestampResolutionNs > notified - sent) return ClockSyncResult.Ignored(ClockSyncIgnoredReason.DEVICE_PROCESSING)
        val margin = outerRoundTrip * 0.0001
        // Each event limits the offset from above by its own host time, so the tighter limit is
        // kept.
        val hi = min(acknowledged - firstTx * 1_000.0, notified - secondTx * 1_000.0) + margin
        val lo = sent - rx * 1_000.0 - timestampResolutionNs - margin
        if (!bound(lo, hi, secondTx, accepted)) return ClockSyncResult.Invalidated
        learning.observe(sent, accepted, (rx + secondTx) * 500, lo, hi, true)
        return ClockSyncResult.Accepted
    }

    private fun bound(lo: Double, hi: Double, reference: Long, received: Long): Boolean {
        // The first bound has nothing to widen.
        val ageMargin = if (boundedAt == 0L) {
            0.0
        } else {
            (received - boundedAt).coerceAtLeast(0L) * 0.0001
        }
        val newLower = max(lower - ageMargin, lo)
        val newUpper = min(upper + ageMargin, hi)
        // Conflicting evidence discards all state, including learning, so the caller has to
        // synchronize again.
        if (newLower > newUpper) { reset(); return false }
        lower = newLower; upper = newUpper
        referenceUs = reference; syncedAt = received; boundedAt = received
        selectedOffset = null; mappingMarginNs = 0.0
        // Re-anchor the learning epoch to this sync's device tick.
        synchronizedDeviceNanos = reference * 1_000
        return true
    }

    fun uncertaintyMs(now: Long): Double? {
        // Null when not synced, when asked about a time before the last bound, or more than 30 s
        // after the last sync.
        if (syncedAt == 0L || now < boundedAt || now - syncedAt > 30_000_000_000L) return null
        val center = selectedOffset ?: (lower + upper) / 2.0
        // Worst distance from the center to a bound, plus the mapping margin, plus 100 ppm drift
        // since the last bound.
        val accuracy = max(center - lower, upper - center) + mappingMarginNs + (now - boundedAt) * 0.0001
        return accuracy / 1_000_000.0
    }

    /** Learning evidence; causal/conservative uncertainty excludes the
     * current interpolation and predictor influence. */
    fun learningSnapshot(now: Long): Map<String, Any?> = learning.snapshot(now) + mapOf(
        "causalUncertaintyMs" to causalUncertaintyMs(now),
        "conservativeUncertaintyMs" to uncertaintyMs(now),
        "appliedFrames" to learnedFrames,
        "predictionClamps" to predictionClamps,
    )
    fun guideProbeDelayMs(now: Long, preferred: Long, minimum: Long, maximum: Long): Long? = learning.probeDelayMs(now, preferred, minimum, maximum)

    fun causalUncertaintyMs(now: Long): Double? {
        if (syncedAt == 0L || now < boundedAt || now - syncedAt > 30_000_000_000L) return null
        // Measures from the midpoint and ignores selectedOffset and mappingMarginNs.
        return ((upper - lower) / 2.0 + (now - boundedAt) * 0.0001) / 1_000_000.0
    }

    /** Delay until the drifting uncertainty reaches the target, kept within 137 ms..10 s. */
    fun nextSyncDelayMs(now: Long, targetUncertaintyMs: Double = 8.0): Long =
        uncertaintyMs(now)?.let { ((targetUncertaintyMs - it) / 0.0001).toLong().coerceIn(137L, 10_000L) } ?: 137L

    fun map(tickUs: Long, received: Long): Long? {
        if (!current(received)) return null
        val unwrapped = unwrap(tickUs)
        // The interval is widened for drift first, because the tick can only tighten the upper
        // bound.
        val ageMargin = (received - boundedAt).coerceAtLeast(0L) * 0.0001
        val previousLower = lower - ageMargin; val previousUpper = upper + ageMargin
        // A sample reaches the host after its device tick, so received minus the tick time caps
        // the offset.
        val newUpper = minOf(previousUpper, received - unwrapped * 1_000.0)
        if (newUpper < previousLower) return null
        // The widened interval is stored even if a later check rejects this mapping.
        lower = previousLower; upper = newUpper; boundedAt = received
        val newMargin = max(0.0, received - (lower + unwrapped * 1_000.0)) / 0.9999 * 0.0001
        // The predicted offset is used only while it stays within the widened interval's tolerance.
        mappingMarginNs = newMargin
        val safeLo = lower - newMargin; val safeHi = upper + newMargin
        var offset = (lower + upper) / 2.0
        // Null means the learning model has no prediction, and the midpoint is used.
        val predictedChange = learning.offsetChange(synchronizedDeviceNanos, unwrapped * 1_000, received)
        if (predictedChange != null) {
            // A prediction is applied only if the clamped value stays within 10 ms of both widened
            // bounds at its worst.
            val predicted = offset + predictedChange; learnedFrames++
            val clamped = predicted.coerceIn(safeLo, safeHi)
            if (clamped != predicted) predictionClamps++
            if (!(max(clamped - safeLo, safeHi - clamped) > 10_000_000.0)) offset = clamped
        }
        selectedOffset = offset
        // The non-null assertion holds because current() passed and boundedAt now equals received.
        if (uncertaintyMs(received)!! > 10.0) return null
        val result = (unwrapped * 1_000.0 + offset).toLong()
        // Reject mappings in the future, too far in the past, or not advancing with the tick.
        if (result > received || received - result > 500_000_000L) return null
        val priorTick = lastMappedTick; val priorResult = lastMappedNanos
        // A later tick has to map strictly later than the previous mapping.
        if (priorTick != null && unwrapped > priorTick && priorResult != null && result <= priorResult) return null
        if (priorTick == null || unwrapped > priorTick) { lastMappedTick = unwrapped; lastMappedNanos = result }
        val reference = referenceUs
        // The unwrap reference moves forward only, so later ticks align to the newest mapped one.
        if (reference != null && unwrapped > reference) referenceUs = unwrapped else if (reference == null) referenceUs = unwrapped
        return result
    }

    /**
     * Same freshness rule as the uncertainty methods: synced, not before the last bound, and at
     * most 30 s since the sync.
     */
    private fun current(now: Long) = syncedAt != 0L && now >= boundedAt && now - syncedAt <= 30_000_000_000L

    private fun Long.acknowledgedAfter(reference: Long): Long {
        val aligned = (reference and 0xffff_ffffL.inv()) + this
        return if (aligned < reference && reference - aligned > 0x8000_0000L) aligned + (1L shl 32) else aligned
    }
}
