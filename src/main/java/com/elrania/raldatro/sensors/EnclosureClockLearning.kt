/*
 * Keeps a sliding window of probe samples and fits, off the caller's thread, a weighted
 * straight-line drift model of device time against measured offset. When enough samples exist, the
 * fit also tries to learn a periodic delay pattern split into eight phase bins. `observe` feeds
 * samples in and starts a fit on `fitExecutor` at most every few seconds. The result is posted to
 * `resultExecutor`, which installs it only if no `reset` happened meanwhile, tracked through
 * `generation`. The query methods read that model only while it is under 15 s old and return null
 * otherwise.
 */
package com.elrania.raldatro.sensors

import java.util.concurrent.Executor
import java.util.concurrent.RejectedExecutionException
import kotlin.math.abs
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Learns the drift rate of a device clock from timed probe samples and, when a
 * periodic delay pattern is found, eight per-phase offsets and path widths.
 *
 * Fitting runs on [fitExecutor]; results are applied on [resultExecutor].
 */
internal class EnclosureClockLearning(
    private val fitExecutor: Executor = Executor { it.run() },
    private val resultExecutor: Executor = Executor { it.run() }
) {
    // Bumping `generation` makes any fit still in flight discard its result; `fitting` is left
    // set, so no new fit starts until that stale result has been delivered.
    fun reset() {
        generation++
        samples.clear()
        predictionErrors.clear()
        model = null
        mode = null
        lastFit = 0L
        lastFitDurationMs = 0.0
        guidedProbes = 0
        rejectedFits = 0
    }

    // Result is in the same nanosecond units as sample midpoints and includes the best phase bin's
    // bias; it is null when no model exists or the model is older than 15 s.
    fun offsetAt(deviceNanos: Long, now: Long): Double? = current(now)?.fit?.offset(deviceNanos)

    // Uses only the drift slope, so phase bias cancels out; e.g. 1_000_000_000 ns apart at 20 ppm
    // gives 20_000 ns.
    fun offsetChange(fromDeviceNanos: Long, toDeviceNanos: Long, now: Long): Double? =
        current(now)?.let {
            (toDeviceNanos - fromDeviceNanos) * it.fit.ratePpm / 1_000_000.0
        }

    fun observe(
        sent: Long,
        received: Long,
        deviceNanos: Long,
        lo: Double,
        hi: Double,
        acknowledged: Boolean
    ) {
        // Drops samples with negative times, a round trip over 100 ms, non-finite bounds, or a
        // lo..hi width outside 0 to 102 ms.
        if (
            sent < 0L ||
            received < sent ||
            received - sent > MAX_RTT_NANOS ||
            deviceNanos < 0L ||
            !lo.isFinite() ||
            !hi.isFinite() ||
            hi - lo !in 0.0..MAX_DISPLAY_WIDTH_NANOS
        ) return
        val previous = samples.lastOrNull()
        // A change of acknowledged mode, a gap over 15 s since the last receive, or a device
        // timestamp going backwards starts a fresh stream.
        if (
            mode?.let { it != acknowledged } == true ||
            previous != null &&
            (received - previous.received > STREAM_GAP_NANOS || deviceNanos < previous.device)
        ) {
            reset()
        }
        // After any reset, sent and received must both strictly increase; otherwise the sample is
        // ignored without touching the model.
        if (
            samples.lastOrNull()?.let {
                sent <= it.sent || received <= it.received
            } == true
        ) return
        mode = acknowledged
        val candidate = Sample(sent, received, deviceNanos, lo, hi)
        // Prequential check: the sample is scored against the model before it can train on it, and
        // the error is stored in ms.
        current(received)?.let { prediction ->
            predictionErrors.addLast(
                abs(candidate.midpoint - prediction.fit.probeOffset(candidate)) /
                    1_000_000.0
            )
            while (predictionErrors.size > PREDICTION_HISTORY_SAMPLES) {
                predictionErrors.removeFirst()
            }
        }
        samples.addLast(candidate)
        // The window keeps at most 384 samples spanning at most 3 minutes of receive time.
        while (
            samples.size > MAX_SAMPLES ||
            received - samples.first().received > MAX_WINDOW_NANOS
        ) {
            samples.removeFirst()
        }
        // A fit needs no fit in flight, at least 32 samples spanning 20 s, and 3 s since the
        // previous fit started.
        if (
            fitting ||
            samples.size < MIN_SAMPLES ||
            received - samples.first().received < MIN_WINDOW_NANOS ||
            received - lastFit < FIT_INTERVAL_NANOS
        ) return
        lastFit = received
        // Copies the deque so the fit works on a fixed list while later `observe` calls keep
        // mutating `samples`; the current model is passed along to seed the period search.
        val snapshot = samples.toList()
        val summary = model
        val fitGeneration = generation
        fitting = true
        try {
            fitExecutor.execute {
                val start = System.nanoTime()
                val trained = train(snapshot, received, summary)
                val fitDuration = (System.nanoTime() - start) / 1_000_000.0
                // `fitting` is cleared even for a stale generation so learning can resume; only a
                // matching generation installs the model or counts a null fit as rejected.
                resultExecutor.execute {
                    fitting = false
                    if (generation == fitGeneration) {
                        model = trained
                        lastFitDurationMs = fitDuration
                        if (trained == null) rejectedFits++
                    }
                }
            }
        } catch (_: RejectedExecutionException) {
            // When the fit executor refuses the task, the flag is cleared at once and the attempt
            // counts as a rejected fit.
            fitting = false
            rejectedFits++
        }
    }

    /** Returns a scheduling delay only after drift and phase offsets were learned. */
    fun probeDelayMs(
        now: Long,
        preferred: Long,
        minimum: Long,
        maximum: Long
    ): Long? {
        val fit = current(now)?.fit ?: return null
        // Delay guidance needs a periodic fit; a periodless model returns null here.
        val period = fit.periodMs ?: return null
        // Target phase is the centre of the narrowest-path bin, e.g. bin 2 gives 2.5 / 8 = 0.3125
        // of a cycle.
        val target = (fit.bestBin + 0.5) / PHASE_BINS
        // Tries every whole-millisecond delay; if minimum exceeds maximum the range is empty, null
        // is returned and `guidedProbes` is not counted.
        val delay = (minimum..maximum).minByOrNull {
            // `now` and `anchor` are nanoseconds while `it` is milliseconds, hence the scaling.
            val cycles = (now + it * 1_000_000 - fit.anchor) / (period * 1_000_000.0)
            val fractionalPhase = cycles - floor(cycles)
            val phaseDistance = abs(fractionalPhase - target).let { value ->
                minOf(value, 1.0 - value)
            }
            // Circular phase distance (0 to 0.5) plus 1 per second away from `preferred`, so a
            // 0.1-cycle phase miss weighs the same as 100 ms of extra delay.
            phaseDistance + abs(it - preferred) / 1_000.0
        }
        if (delay != null) guidedProbes++
        return delay
    }

    // Diagnostic map; the held-out fields come from the train-only validation, while rate and
    // period come from the all-data fit.
    fun snapshot(now: Long): Map<String, Any?> {
        val summary = current(now)
        val evaluation = summary?.validation
        val last = samples.lastOrNull()
        return mapOf(
            "state" to if (summary == null) "learning" else "tracking",
            "sampleCount" to samples.size,
            "windowSeconds" to (
                last?.let {
                    (it.received - samples.first().received) / 1_000_000_000.0
                } ?: 0.0
                ),
            "ratePpm" to summary?.fit?.ratePpm,
            "periodMs" to summary?.fit?.periodMs,
            "phaseCoverage" to summary?.fit?.counts?.count { it >= 3 },
            "phaseGuidedProbes" to guidedProbes,
            "heldOutSamples" to evaluation?.count,
            "heldOutOffsetResidualMedianMs" to evaluation?.offsetMedian,
            "heldOutOffsetResidualP95Ms" to evaluation?.offsetP95,
            "heldOutPathResidualP95Ms" to evaluation?.pathP95,
            "prequentialSamples" to predictionErrors.size,
            "prequentialOffsetResidualP95Ms" to quantile(
                predictionErrors.toList(),
                0.95
            ),
            "periodicDelayImprovement" to summary?.improvement,
            "fitDurationMs" to lastFitDurationMs,
            "fitInFlight" to fitting,
            "rejectedFits" to rejectedFits
        )
    }

    // `lo` and `hi` bound the offset in nanoseconds; the midpoint is the offset estimate and the
    // width its uncertainty in ms.
    private data class Sample(
        val sent: Long,
        val received: Long,
        val device: Long,
        val lo: Double,
        val hi: Double
    ) {
        val midpoint: Double
            get() = (lo + hi) / 2
        val widthMs: Double
            get() = (hi - lo) / 1_000_000.0
    }

    // Offsets are relative to `offsetRef` (ns) and times to `deviceRef`; intercept, bias and path
    // are in ms, slope in ms per second.
    private data class Fit(
        val deviceRef: Long,
        val offsetRef: Double,
        val interceptMs: Double,
        val slopeMsPerSecond: Double,
        val anchor: Long,
        val periodMs: Double?,
        val biasMs: DoubleArray,
        val pathMs: DoubleArray,
        val counts: IntArray
    ) {
        /**
         * 1 ms per second is 1000 ppm, so a slope of 0.02 gives 20 ppm.
         */
        val ratePpm: Double
            get() = slopeMsPerSecond * 1_000

        /**
         * Only bins with at least three samples qualify; with none, or with a periodless single
         * bin, bin 0 is used.
         */
        val bestBin: Int
            get() = pathMs.indices
                .filter { counts[it] >= 3 }
                .minByOrNull { pathMs[it] } ?: 0

        fun bin(sent: Long): Int = index(sent, anchor, periodMs)

        /**
         * Applies the bias of the sample's own phase bin, unlike `offset`, which always uses the
         * best bin.
         */
        fun probeOffset(sample: Sample): Double =
            offsetRef + (
                interceptMs +
                    slopeMsPerSecond * (
                        (sample.device - deviceRef) / 1_000_000_000L.toDouble()
                        ) +
                    biasMs[bin(sample.sent)]
                ) * 1_000_000.0

        fun offset(device: Long): Double =
            offsetRef + (
                interceptMs +
                    biasMs[bestBin] +
                    slopeMsPerSecond * (
                        (device - deviceRef) / 1_000_000_000L.toDouble()
                        )
                ) * 1_000_000.0
    }

    // The losses are means of residuals capped at 8 ms (offset) and 12 ms (path), so a few
    // outliers cannot dominate model comparison.
    private data class Validation(
        val fit: Fit,
        val offsetMedian: Double,
        val offsetP95: Double,
        val pathP95: Double,
        val offsetLoss: Double,
        val pathLoss: Double,
        val count: Int
    )

    private data class Model(
        val fit: Fit,
        val validation: Validation,
        val trainedAt: Long,
        val improvement: Double
    )

    // A model is usable only for 15 s after its training time and never for a `now` earlier than
    // that.
    private fun current(now: Long): Model? =
        model?.takeIf { now >= it.trainedAt && now - it.trainedAt <= MODEL_VALID_NANOS }

    private fun train(data: List<Sample>, now: Long, summary: Model?): Model? {
        // Holds out the newest max(8, n/4) samples: 32 samples train on 24, 100 samples train on
        // 75.
        val trainCount = data.size - max(8, data.size / 4)
        val train = data.take(trainCount)
        val evaluation = data.drop(trainCount)
        val periodless = validate(train, evaluation, null) ?: return null
        // Period search needs at least 40 training samples; otherwise only the periodless fit is
        // kept.
        val considerPeriod = train.size >= 40
        val best = if (!considerPeriod) {
            null
        } else {
            // The coarse search uses only the last 30 s of samples and needs 24 of them.
            val recent = data.filter {
                now - it.received <= RECENT_WINDOW_NANOS
            }
            // A coarse search over 7.5-50 ms periods uses only the recent samples;
            // the two best periods seed a finer search on the full training set.
            val coarseCandidates = if (recent.size < 24) {
                emptyList()
            } else {
                val bootstrapTrainCount = recent.size - max(8, recent.size / 4)
                val bootstrapTrain = recent.take(bootstrapTrainCount)
                val bootstrapEvaluation = recent.drop(bootstrapTrainCount)
                (6..40)
                    .mapNotNull {
                        // Candidates are 1.25 ms apart, 35 in all.
                        validate(bootstrapTrain, bootstrapEvaluation, it * 1.25)
                    }
                    .sortedBy { it.pathLoss }
                    .take(2)
                    .mapNotNull { it.fit.periodMs }
            }
            val candidates = mutableListOf<Double>()
            // Each of the two coarse periods spawns nine candidates 50 ppm apart, e.g. 20 ms gives
            // 19.996 to 20.004 ms.
            for (center in coarseCandidates) {
                for (offset in -4..4) {
                    candidates += center * (1 + offset * 0.00005)
                }
            }
            // Re-testing the previous model's period lets an established period survive a coarse
            // pass that missed it.
            summary?.fit?.periodMs?.let(candidates::add)
            // The winner is refined by relative steps of ±25, ±12.5 and ±6.25 ppm, and a
            // refinement is kept only if it lowers path loss.
            candidates.distinct()
                .mapNotNull { validate(train, evaluation, it) }
                .minByOrNull { it.pathLoss }
                ?.let { root ->
                    root.fit.periodMs?.let { end ->
                        listOf(-0.000025, -0.0000125, -0.00000625, 0.00000625, 0.0000125, 0.000025)
                            .mapNotNull { validate(train, evaluation, end * (1 + it)) }
                            .minByOrNull { it.pathLoss }
                            ?.takeIf { it.pathLoss < root.pathLoss }
                    } ?: root
                }
        }
        // Relative gain uses a 0.05 ms floor on the denominator; a periodless loss of 1.0 against
        // 0.7 gives 0.3.
        val gain = if (best == null) 0.0 else
            (periodless.pathLoss - best.pathLoss) / max(0.05, periodless.pathLoss)
        // The periodic fit must improve path loss by 15% and by 0.2 ms, keep offset loss within
        // 110% plus 0.15 ms, and keep drift within 100 ppm.
        val fit = if (
            best != null &&
            gain >= PERIOD_MODEL_MIN_IMPROVEMENT &&
            periodless.pathLoss - best.pathLoss >= MIN_PERIOD_MODEL_ABSOLUTE_IMPROVEMENT &&
            best.offsetLoss <= periodless.offsetLoss * MAX_PERIOD_OFFSET_LOSS_RATIO +
                MAX_PERIOD_OFFSET_LOSS_SLACK_MS &&
            abs(best.fit.ratePpm) <= MAX_ABSOLUTE_RATE_PPM
        ) {
            best
        } else {
            periodless
        }
        val improvement = if (fit === periodless) 0.0 else gain
        // The chosen candidate is rejected outright on excessive drift, a median offset residual
        // over 5 ms, or a p95 over 20 ms.
        if (
            abs(fit.fit.ratePpm) > MAX_ABSOLUTE_RATE_PPM ||
            fit.offsetMedian > MAX_OFFSET_RESIDUAL_MS ||
            fit.offsetP95 > MAX_OFFSET_RESIDUAL_P95_MS
        ) return null
        // The stored fit is retrained on all samples with the chosen period, while the kept
        // validation comes from the train-only fit.
        val all = fit(data, fit.fit.periodMs) ?: return null
        if (abs(all.ratePpm) > MAX_ABSOLUTE_RATE_PPM) return null
        return Model(all, fit, now, improvement)
    }

    private fun validate(
        train: List<Sample>,
        evaluation: List<Sample>,
        period: Double?
    ): Validation? {
        val fit = fit(train, period) ?: return null
        // Fewer than eight held-out samples give no validation, which also makes the non-null
        // quantile calls below valid.
        if (evaluation.size < 8) return null
        val offset = evaluation.map { abs(it.midpoint - fit.probeOffset(it)) / 1_000_000.0 }
        val path = evaluation.map { abs(it.widthMs - fit.pathMs[fit.bin(it.sent)]) }
        return Validation(
            fit,
            quantile(offset, 0.5)!!,
            quantile(offset, 0.95)!!,
            quantile(path, 0.95)!!,
            offset.sumOf { minOf(it, 8.0) } / offset.size,
            path.sumOf { minOf(it, 12.0) } / path.size,
            evaluation.size
        )
    }

    // Weighted least squares with a shared slope and one intercept per phase bin, followed by
    // three passes of outlier down-weighting.
    private fun fit(data: List<Sample>, period: Double?): Fit? {
        if (data.size < 16) return null
        val bins = if (period == null) 1 else PHASE_BINS
        // Using the newest device time as reference makes every x zero or negative, so the
        // intercept is the offset at the latest sample.
        val deviceRef = data.last().device
        val offsetRef = quantile(data.map { it.midpoint }, 0.5)!!
        val phaseAnchor = data.first().sent
        val phase = IntArray(data.size) { index(data[it].sent, phaseAnchor, period) }
        val counts = IntArray(bins) { bin -> phase.count { it == bin } }
        // A periodic fit needs at least six of the eight bins holding three or more samples.
        if (period != null && counts.count { it >= 3 } < bins * 3 / 4) return null
        val x = DoubleArray(data.size) {
            (data[it].device - deviceRef) / 1_000_000_000L.toDouble()
        }
        val y = DoubleArray(data.size) {
            (data[it].midpoint - offsetRef) / 1_000_000.0
        }
        val weight = DoubleArray(data.size) {
            // Weight is inverse squared width with a 1 ms floor: 2 ms gives 0.25, and 0.5 ms
            // counts as 1.
            val width = maxOf(1.0, data[it].widthMs)
            1.0 / (width * width)
        }

        val baseWeight = weight.clone()
        var slope = 0.0
        var intercept = 0.0
        var bias = DoubleArray(bins)
        repeat(3) {
            val weights = DoubleArray(bins)
            val meanX = DoubleArray(bins)
            val meanY = DoubleArray(bins)
            for (i in data.indices) {
                val bin = phase[i]
                weights[bin] += weight[i]
                meanX[bin] += weight[i] * x[i]
                meanY[bin] += weight[i] * y[i]
            }
            for (bin in 0 until bins) {
                // Empty bins get zero means and, below, zero bias.
                meanX[bin] = if (weights[bin] > 0) meanX[bin] / weights[bin] else 0.0
                meanY[bin] = if (weights[bin] > 0) meanY[bin] / weights[bin] else 0.0
            }
            var denominator = 0.0
            var numerator = 0.0
            for (i in data.indices) {
                val bin = phase[i]
                val deviation = x[i] - meanX[bin]
                denominator += weight[i] * deviation * deviation
                numerator += weight[i] * deviation * (y[i] - meanY[bin])
            }
            // Nearly constant device time within bins leaves the slope undetermined, so the fit
            // fails.
            if (denominator < 1e-9) return null
            slope = numerator / denominator
            // Intercept is the global weighted mean, so each bin's bias is its offset from it;
            // with one bin the bias is zero.
            intercept = weight.indices.sumOf { weight[it] * (y[it] - slope * x[it]) } /
                weight.sum()
            bias = DoubleArray(bins) { bin ->
                if (weights[bin] > 0) meanY[bin] - meanX[bin] * slope - intercept else 0.0
            }
            for (i in data.indices) {
                val standardizedError = abs(y[i] - intercept - slope * x[i] - bias[phase[i]])
                // Residuals beyond 1.5 ms shrink the weight in proportion, e.g. 3 ms halves it;
                // smaller residuals keep full weight.
                val robust = min(1.0, 1.5 / maxOf(1e-6, standardizedError))
                weight[i] = baseWeight[i] * robust
            }
        }

        if (!slope.isFinite() || !intercept.isFinite()) return null
        // Path width per bin is the median sample width, falling back to the overall median for
        // empty bins.
        val width = DoubleArray(bins) { bin ->
            quantile(
                data.indices.filter { phase[it] == bin }.map { data[it].widthMs },
                0.5
            ) ?: quantile(data.map { it.widthMs }, 0.5)!!
        }
        return Fit(
            deviceRef,
            offsetRef,
            intercept,
            slope,
            phaseAnchor,
            period,
            bias,
            width,
            counts
        )
    }

    // Ordered by strictly increasing sent and received times.
    private val samples = ArrayDeque<Sample>()
    // Prequential errors in ms, newest last, capped at 256.
    private val predictionErrors = ArrayDeque<Double>()
    private var model: Model? = null
    // Acknowledged flag of the current stream; null until the first accepted sample after a reset.
    private var mode: Boolean? = null
    // Receive time at which the latest fit was started.
    private var lastFit = 0L
    private var lastFitDurationMs = 0.0
    private var guidedProbes = 0
    private var rejectedFits = 0
    private var fitting = false
    // Incremented by `reset`; a fit result is applied only if this value is unchanged.
    private var generation = 0L

    companion object {
        private const val MIN_SAMPLES = 32
        private const val MAX_SAMPLES = 384
        private const val MIN_WINDOW_NANOS = 20L * 1_000_000_000L
        private const val MAX_WINDOW_NANOS = 3L * 60L * 1_000_000_000L
        private const val STREAM_GAP_NANOS = 15L * 1_000_000_000L
        private const val MODEL_VALID_NANOS = 15L * 1_000_000_000L
        private const val FIT_INTERVAL_NANOS = 3L * 1_000_000_000L
        private const val PHASE_BINS = 8
        private const val RECENT_WINDOW_NANOS = 30L * 1_000_000_000L
        private const val PERIOD_MODEL_MIN_IMPROVEMENT = 0.15
        private const val MIN_PERIOD_MODEL_ABSOLUTE_IMPROVEMENT = 0.20
        private const val MAX_PERIOD_OFFSET_LOSS_RATIO = 1.10
        private const val MAX_PERIOD_OFFSET_LOSS_SLACK_MS = 0.15
        private const val MAX_ABSOLUTE_RATE_PPM = 100.0
        private const val MAX_OFFSET_RESIDUAL_MS = 5.0
        private const val MAX_OFFSET_RESIDUAL_P95_MS = 20.0
        private const val PREDICTION_HISTORY_SAMPLES = 256
        /**
         * Both limits are in nanoseconds: 100 ms round trip and 102 ms bound width.
         */
        private const val MAX_RTT_NANOS = 100_000_000L
        private const val MAX_DISPLAY_WIDTH_NANOS = 102_000_000.0

        /**
         * Phase in cycles times eight, e.g. period 20 ms and 45 ms after anchor gives 2.25 cycles,
         * so bin 2; floor keeps times before the anchor in range.
         */
        private fun index(sent: Long, anchor: Long, period: Double?): Int {
            if (period == null) return 0
            val fractional = (sent - anchor) / (period * 1_000_000.0)
            return ((fractional - floor(fractional)) * PHASE_BINS).toInt()
                .coerceIn(0, PHASE_BINS - 1)
        }

        /**
         * Nearest rank without interpolation at index floor(n × fraction), clamped: n = 10 uses
         * index 5 for 0.5 and 9 for 0.95.
         */
        private fun quantile(values: List<Double>, fraction: Double): Double? {
            if (values.isEmpty()) return null
            val sorted = values.sorted()
            return sorted[minOf(sorted.lastIndex, (sorted.size * fraction).toInt())]
        }
    }
}
