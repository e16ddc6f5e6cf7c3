/*
 * Tracks motion sensor arrivals, keeps a rolling gyro window and smoothed per-axis vibration
 * energy, and builds a diagnostics report map at most once per second. observe feeds all of this
 * state and drain reads it. At most every four seconds, drain hands a copy of the gyro window to a
 * single background worker. The worker searches that copy for a steady engine vibration line and
 * publishes the result through a volatile field.
 */
package com.elrania.raldatro.sensors

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal class MotionVibrationDiagnostics(
    private val policy: MotionCapturePolicy,
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { task ->
        Thread(task, "drift-vibration").apply { isDaemon = true }
    },
) {
    // Set before the job is submitted and cleared in finally, so only one spectrum job is queued
    // or running, even if spectrum throws.
    @Volatile private var busy = false
    private data class Spectrum(
        val engine: String = "unknown",
        val frequency: Double? = null,
        val lineRms: Double? = null,
    )

    // Strictly increasing arrival times per sensor, trimmed to about 2 s or 2048 entries, but
    // never below two; drain derives deliveredHz from them.
    private val times = mutableMapOf<String, ArrayDeque<Long>>()
    private val gyro = ArrayDeque<TimedVector>()
    // Read and written only inside spectrum, which runs on the worker thread.
    private var previousPeak: Double? = null
    private var lastReport = Long.MIN_VALUE
    private var lastSpectrum = Long.MIN_VALUE
    @Volatile private var evidence = Spectrum()
    private val vibration = mutableMapOf<String, Double>()
    private val means = mutableMapOf<String, List<Double>>()

    fun observe(name: String, nanos: Long, values: List<Double>) {
        val history = times.getOrPut(name) { ArrayDeque() }
        // Duplicate or out-of-order timestamps are dropped before any state changes.
        if (history.lastOrNull()?.let { nanos <= it } == true) return
        val interval = history.lastOrNull()?.let { (nanos - it) / 1_000_000_000.0 } ?: 0.0
        history.addLast(nanos)
        while (history.size > 2 && (nanos - history.first() > 2_000_000_000L || history.size > 2048)) history.removeFirst()
        if (name == "rotation_rate") {
            // A gap over 0.1 s restarts the window, so spectrum only sees contiguous data.
            if (interval > 0.1) gyro.clear()
            gyro.addLast(TimedVector(nanos, values.take(3)))
            while (gyro.size > 2 && (nanos - gyro.first().nanos > 4_200_000_000L || gyro.size > 4096)) gyro.removeFirst()
        }
        if (name == "acceleration" || name == "rotation_rate") {
            // Exponential moving mean per axis; vibration is the smoothed squared deviation from it.
            val previousMean = means[name] ?: values.take(3)
            // Mean time constant 0.1 s: a 20 ms interval gives alpha = 1 - exp(-0.2) ≈ 0.18. On
            // the first sample or after a gap, alpha is 1, so the mean jumps to the sample, energy
            // becomes 0 and vibration resets to 0.
            val alpha = if (interval > 0.0 && interval <= 0.1) 1.0 - exp(-interval / 0.1) else 1.0
            val mean = (0 until 3).map { previousMean[it] + alpha * (values[it] - previousMean[it]) }
            means[name] = mean
            val energy = (0..2).sumOf { (values[it] - mean[it]).pow(2) }
            // Vibration time constant is 1 s, so a 20 ms interval gives a weight of about 0.02.
            val weight = if (interval > 0.0 && interval <= 0.1) 1.0 - exp(-interval) else 1.0
            vibration[name] = (vibration[name] ?: energy) + weight * (energy - (vibration[name] ?: energy))
        }
    }

    fun drain(now: Long, timestamp: (Long) -> Double, raw: Map<String, Any?>?): Map<String, Any?>? {
        if (lastReport != Long.MIN_VALUE && now - lastReport < 1_000_000_000L) return null
        lastReport = now
        // toList copies the deque, so the worker never reads the deque that observe keeps
        // changing.
        if (!busy && (lastSpectrum == Long.MIN_VALUE || now - lastSpectrum >= 4_000_000_000L)) {
            val samples = gyro.toList()
            busy = true
            lastSpectrum = now
            worker.execute {
                try { evidence = spectrum(samples) } finally { busy = false }
            }
        }
        // Spectrum evidence is only reported while a gyro sample arrived in the last 0.5 s;
        // otherwise the default "unknown" result is used.
        val hasCurrentEngineWindow = gyro.lastOrNull()?.let { now - it.nanos <= 500_000_000L } == true
        val currentEvidence = if (hasCurrentEngineWindow) evidence else Spectrum()
        val delivered = times.map { (sensor, history) ->
            mapOf(
                "sensor" to sensor,
                "requestedPeriodUs" to if (policy.filtered) 0 else 20_000,
                "deliveredHz" to if (history.size >= 2 && now - history.last() <= 500_000_000L) (history.size - 1) * 1_000_000_000.0 / (history.last() - history.first()) else null,
            )
        }
        val accelerationVibration = vibration["acceleration"]
        val gyroVibration = vibration["rotation_rate"]
        // RPM = line Hz × 120 / cylinders, so 25 Hz with 4 cylinders gives 750. It is set only for
        // a "detected" line.
        val rpm = currentEvidence.frequency?.takeIf { currentEvidence.engine == "detected" && policy.engineCylinders > 0 }?.times(120.0 / policy.engineCylinders)
        // Thresholds are on squared values: 0.25 is an acceleration RMS of 0.5, and (π/180)² is a
        // gyro RMS of 1 °/s.
        val holder = (vibration["acceleration"] ?: 0.0) > .25 || (vibration["rotation_rate"] ?: 0.0) > (PI / 180.0).pow(2)
        return mapOf(
            "version" to "motion-pipeline-v1",
            "timestampMs" to timestamp(now),
            "mode" to if (policy.filtered) "filtered" else "legacy",
            "cutoffHz" to if (policy.filtered) 15 else null,
            "filterDelayMs" to if (policy.filtered) 30 else 0,
            "outputRateHz" to 50,
            "rates" to delivered,
            "accelerationVibrationRmsMps2" to accelerationVibration?.let { sqrt(it) },
            "gyroVibrationRmsDps" to gyroVibration?.let { sqrt(it) * 180.0 / PI },
            "engineState" to currentEvidence.engine,
            "engineLineHz" to currentEvidence.frequency,
            "engineLineRmsDps" to currentEvidence.lineRms,
            "estimatedRpm" to rpm,
            "rpmCylinders" to policy.engineCylinders,
            "holderHint" to holder,
            "rawRecording" to raw,
        )
    }

    // Lets the next drain report immediately instead of waiting out the one-second spacing.
    fun resetReport() {
        lastReport = Long.MIN_VALUE
    }

    fun close() {
        worker.shutdownNow()
    }

    // Hann-windowed power spectrum of the gyro window in quarter-hertz steps, looking for an engine line.
    private fun spectrum(samples: List<TimedVector>): Spectrum {
        // Needs at least 160 samples spanning 3.8 s. Clearing previousPeak makes continuity start
        // over.
        if (samples.size < 160 || samples.last().nanos - samples.first().nanos < 3_800_000_000L) {
            previousPeak = null
            return Spectrum()
        }
        val duration = (samples.last().nanos - samples.first().nanos) / 1_000_000_000.0
        val rate = (samples.size - 1) / duration
        // Rejects windows slower than 80 Hz or with any gap over 50 ms.
        if (rate < 80.0 || samples.zipWithNext().any { (a, b) -> b.nanos - a.nanos > 50_000_000L }) {
            previousPeak = null
            return Spectrum()
        }
        val mean = (0..2).map { axis -> samples.sumOf { it.values[axis] } / samples.size }
        // Bins run from 48 (12 Hz) up to 0.49 × rate, capped at 95 Hz. For example, a rate of 100
        // Hz gives bin 196, or 49 Hz. A rate of at least 80 Hz keeps the range non-empty.
        val highestBin = (rate * .49).let { floor(it * 4).toInt() }.coerceAtMost(380)
        val candidates = (48..highestBin).map { bin ->
            val frequency = bin / 4.0
            val cosine = DoubleArray(3)
            val sine = DoubleArray(3)
            var weights = 0.0
            samples.forEach { sample ->
                val seconds = (sample.nanos - samples.first().nanos) / 1_000_000_000.0
                val weight = .5 - .5 * cos(2.0 * PI * seconds / duration)
                val angle = 2.0 * PI * frequency * seconds
                val c = cos(angle) * weight
                val s = sin(angle) * weight
                weights += weight
                for (axis in 0..2) {
                    val value = sample.values[axis] - mean[axis]
                    cosine[axis] += value * c
                    sine[axis] += value * s
                }
            }
            // Normalised by the summed Hann weights, so a sine of amplitude A at the bin frequency
            // gives about A²/2, its mean square.
            frequency to (0..2).sumOf { axis -> 2.0 * (cosine[axis] * cosine[axis] + sine[axis] * sine[axis]) / (weights * weights) }
        }
        val peak = candidates.maxByOrNull { it.second } ?: return Spectrum()
        // Median power of the bins 1-2 Hz away from the peak serves as the noise floor.
        val baseline = candidates
            .filter { abs(it.first - peak.first) in 1.0..2.0 }
            .map { it.second }
            .sorted()
            .let { if (it.isEmpty()) 0.0 else it[it.size / 2] }
        val peakDps = sqrt(peak.second) * 180.0 / PI
        // A line needs at least 0.2 °/s RMS and 15 times the noise floor. The 1e-12 floor stops a
        // zero baseline from passing every peak.
        if (!(peakDps >= .2 && peak.second > max(1e-12, baseline) * 15.0)) {
            previousPeak = null
            return Spectrum("not_detected")
        }
        // A line is "detected" only when the previous run peaked within 1.5 Hz. A first sighting
        // reports "unknown" but still carries its frequency.
        val continuous = previousPeak?.let { abs(it - peak.first) <= 1.5 } == true
        previousPeak = peak.first
        return Spectrum(if (continuous) "detected" else "unknown", peak.first, peakDps)
    }
}
