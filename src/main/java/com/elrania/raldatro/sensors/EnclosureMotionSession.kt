/*
 * Turns the IMU stream from a Bluetooth enclosure connection into motion events for the shared
 * session contract. Each sample from the connection's listener is gated and optionally low-pass
 * filtered. The synchronizer then pairs acceleration with rotation rate, and each paired frame is
 * emitted as an "imu" map with a per-acquisition sequence. Faulted samples and stalled streams
 * produce "sensor" maps instead, carrying connection diagnostics. start registers both listeners
 * before enabling streaming, and stop reverses this and closes the raw recording; filter and
 * synchronizer state is cleared whenever the acquisition, calibration, fault flags or connection
 * state change.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.hardware.Sensor
import android.os.SystemClock
import java.io.File
import java.util.UUID

internal class EnclosureMotionSession(
    context: Context,
    private val connection: EnclosureConnection,
    val device: EnclosureDevice,
    override val policy: MotionCapturePolicy,
    private val emit: (Map<String, Any?>, Long) -> Unit,
) : MotionSourceSession {
    override val id: String = UUID.randomUUID().toString()
    override val epochMs: Double = System.currentTimeMillis().toDouble()
    /**
     * Elapsed-realtime origin of the session; the listener drops samples whose input time is
     * earlier than this.
     */
    override val originNanos: Long = SystemClock.elapsedRealtimeNanos()
    override var lastMotionNanos: Long = originNanos
        private set
    override var hasMotion = false
        private set

    override val synchronizerDroppedCount: Long get() = synchronizer.droppedCount
    /**
     * Sums the connection's dropped packets with the samples the firmware reports as dropped.
     */
    override val droppedInputCount: Long
        get() = connection.droppedPackets + connection.firmwareDroppedSamples

    private val synchronizer = RawImuSynchronizer()
    private val accelerationFilter = MotionLowPass()
    private val gyroFilter = MotionLowPass()
    private var running = false
    /**
     * Current acquisition epoch; a different epoch resets the sequence and pipeline state, and it
     * forms the second half of every sessionId.
     */
    private var acquisition = ""
    private var calibrationEpoch: Any? = null
    private var sequence = 0L
    private var lastHeartbeat = 0L
    /**
     * Time of the last full motionPipeline block; diagnostics uses it to add that block at most
     * once every 5 s.
     */
    private var lastPipeline = 0L
    /**
     * inputs, firstInput and lastInput count only accepted, unfaulted samples and feed the
     * deliveredHz estimate.
     */
    private var inputs = 0L
    private var firstInput = 0L
    private var lastInput = 0L
    /**
     * Heartbeats stamped earlier than this are suppressed; resetDiagnosticCapture moves it.
     */
    private var minimumNanos = originNanos
    /**
     * Created only when the policy asks for raw recording, under the app's files directory in
     * "sensor-raw".
     */
    private val rawRecording = if (policy.recordRaw) {
        RawMotionRecording(File(context.filesDir, "sensor-raw"), id, epochMs, originNanos, mapOf(
            "kind" to "bluetooth",
            "sourceId" to device.deviceId,
            "frameVersion" to device.frameVersion,
        ))
    } else null

    private fun diagnostics(now: Long): Map<String, Any?> {
        val result = mutableMapOf<String, Any?>(
            "version" to "android-capture-v1",
            "bluetooth" to connection.diagnostics(),
        )
        // Within 5 s of the previous full block only the connection diagnostics are returned; the
        // first call always gets the full block because lastPipeline starts at zero.
        if (lastPipeline != 0L && now - lastPipeline < 5_000_000_000L) return result
        lastPipeline = now
        val duration = lastInput - firstInput
        // Intervals over elapsed time: 101 inputs spanning 2 s give 100 × 1e9 / 2e9 = 50 Hz; with
        // fewer than two inputs or zero span the rate is null.
        val rate = if (inputs >= 2 && duration > 0) (inputs - 1) * 1_000_000_000.0 / duration else null
        result["motionPipeline"] = mapOf(
            "version" to "motion-pipeline-v1",
            "timestampMs" to timestamp(now),
            "mode" to if (policy.filtered) "filtered" else "legacy",
            "cutoffHz" to if (policy.filtered) 15 else null,
            "filterDelayMs" to if (policy.filtered) 30 else 0,
            "outputRateHz" to 50,
            "rates" to listOf("acceleration", "rotation_rate").map {
                // Requested period from the device rate, e.g. 100 Hz gives 1,000,000 / 100 =
                // 10,000 µs.
                mapOf("sensor" to it, "requestedPeriodUs" to (1_000_000.0 / device.sampleRateHz).toInt(), "deliveredHz" to rate)
            },
            "accelerationVibrationRmsMps2" to null,
            "gyroVibrationRmsDps" to null,
            "engineState" to "unknown",
            "engineLineHz" to null,
            "engineLineRmsDps" to null,
            "estimatedRpm" to null,
            "rpmCylinders" to policy.engineCylinders,
            "holderHint" to false,
            "rawRecording" to rawRecording?.snapshot(),
        )
        return result
    }

    override fun setRawDiagnostics(enabled: Boolean) {}

    /**
     * Ignores samples while stopped, when the connection now holds a different device, or when the
     * input predates the session origin.
     */
    private val listener: (EnclosureProtocol.Imu, Long, Long, String) -> Unit = listener@{sample, inputNanos, motionNanos, epoch ->
        if (!running || connection.device?.deviceId != device.deviceId || inputNanos < originNanos) return@listener
        // A new acquisition epoch restarts the sequence and discards pending frames, so no frame
        // mixes data from two acquisitions.
        if (acquisition != epoch) {
            acquisition = epoch
            sequence = 0
            synchronizer.clear()
            accelerationFilter.clear()
            gyroFilter.clear()
            hasMotion = false
        }
        // A calibration change only clears the pipeline; sequence and hasMotion carry on.
        if (calibrationEpoch != sample.calibration?.get("epoch")) {
            calibrationEpoch = sample.calibration?.get("epoch")
            synchronizer.clear()
            accelerationFilter.clear()
            gyroFilter.clear()
        }
        // Raw samples are recorded before the fault check, so clipped or discontinuous samples
        // still reach the recording.
        rawRecording?.append(Sensor.TYPE_ACCELEROMETER, inputNanos, motionNanos, 0, sample.acceleration)
        rawRecording?.append(Sensor.TYPE_GYROSCOPE, inputNanos, motionNanos, 0, sample.gyro)
        // Bit 0 flags a clipped sample, bit 1 a discontinuity.
        if (sample.flags and 0b11 != 0) {
            // Faulted samples clear all pipeline state, are reported as a "sensor" event with
            // their raw values, and are left out of the rate statistics.
            hasMotion = false
            synchronizer.clear()
            accelerationFilter.clear()
            gyroFilter.clear()
            val diagnostics = connection.diagnostics() + mapOf(
                "sampleFault" to if (sample.flags and 0b01 != 0) "clipped" else "discontinuity",
                "sensorCalibration" to sample.calibration,
            )
            emit(mapOf(
                "type" to "sensor",
                "timestampMs" to timestamp(motionNanos),
                "measurementTimestampMs" to timestamp(inputNanos),
                "rawImuSource" to mapOf("sourceKind" to "bluetooth", "sourceId" to device.deviceId, "sessionId" to "${id}:${acquisition}"),
                "sensorSamples" to listOf(
                    mapOf("sensor" to "accelerometer", "timestampMs" to timestamp(motionNanos), "measurementTimestampMs" to timestamp(inputNanos), "values" to sample.acceleration),
                    mapOf("sensor" to "gyroscope", "timestampMs" to timestamp(motionNanos), "measurementTimestampMs" to timestamp(inputNanos), "values" to sample.gyro),
                ),
                "missingSensors" to emptyList<String>(),
                "nativeDiagnostics" to mapOf("version" to "android-capture-v1", "bluetooth" to diagnostics),
            ), inputNanos)
            return@listener
        }
        if (sample.calibration != null) {
            // Raw gyro values followed by the per-axis offset removed by calibration.
            rawRecording?.append(Sensor.TYPE_GYROSCOPE_UNCALIBRATED, inputNanos, motionNanos, 0, sample.rawGyro + sample.rawGyro.mapIndexed { axis, value -> value.toDouble() - sample.gyro[axis] })
        }
        // Zero marks "no input yet"; only the first accepted sample sets the start of the rate
        // window.
        if (firstInput == 0L) firstInput = inputNanos
        lastInput = inputNanos
        inputs += 1
        // Filters may return null, for example before they have enough history, and the ?.let
        // below then skips the synchronizer; legacy mode passes the vector through with its input
        // time.
        val acceleration = if (policy.filtered) accelerationFilter.add(inputNanos, sample.acceleration) else TimedVector(inputNanos, sample.acceleration)
        val rotationRate = if (policy.filtered) gyroFilter.add(inputNanos, sample.gyro) else TimedVector(inputNanos, sample.gyro)
        // The synchronizer gets the vector's own timestamp, which the filter may change, together
        // with the sample's motion time.
        acceleration?.let { synchronizer.add(ImuVector.ACCELERATION, it.nanos, motionNanos, it.values) }
        rotationRate?.let { synchronizer.add(ImuVector.ROTATION_RATE, it.nanos, motionNanos, it.values) }
        // Drains every frame ready by motionNanos; the running check stops further emission if the
        // session is stopped during emit.
        for (frame in synchronizer.drain(motionNanos)) {
            if (!running) break
            hasMotion = true
            lastMotionNanos = motionNanos
            // Sequence is per acquisition and increases once per emitted frame.
            emit(mapOf(
                "type" to "imu",
                "sourceKind" to "bluetooth",
                "sourceId" to device.deviceId,
                "sessionId" to "${id}:${acquisition}",
                "sequence" to sequence++,
                "timestampMs" to timestamp(motionNanos),
                "measurementTimestampMs" to timestamp(frame.timestampNanos),
                "acceleration" to frame.acceleration,
                "rotationRate" to frame.rotationRate,
                "rotationRateTimestampBeforeMs" to timestamp(frame.rotationRateTimestampBeforeNanos),
                "rotationRateTimestampAfterMs" to timestamp(frame.rotationRateTimestampAfterNanos),
                "nativeDiagnostics" to diagnostics(motionNanos),
            ), frame.timestampNanos)
        }
    }

    /**
     * When the device changes or the connection clock reports no uncertainty, motion is dropped
     * and a heartbeat is sent at once, which also restarts the heartbeat rate limit.
     */
    private val stateListener: () -> Unit = {
        val now = SystemClock.elapsedRealtimeNanos()
        if (running && (connection.device?.deviceId != device.deviceId || connection.clock.uncertaintyMs(now) == null)) {
            hasMotion = false
            synchronizer.clear()
            accelerationFilter.clear()
            gyroFilter.clear()
            lastHeartbeat = now
            heartbeat(now)
        }
    }

    /**
     * running is set before the listeners are registered, so the first delivered sample is not
     * discarded; streaming is enabled last.
     */
    override fun start() {
        running = true
        connection.imuListeners.add(listener)
        connection.stateListeners.add(stateListener)
        connection.setStreaming(true)
    }

    /**
     * running is cleared first so any listener call still in progress returns early.
     */
    override fun stop() {
        running = false
        connection.imuListeners.remove(listener)
        connection.stateListeners.remove(stateListener)
        connection.setStreaming(false)
        synchronizer.clear()
        rawRecording?.close()
    }

    override fun resetDiagnosticCapture(minimumNanos: Long) {
        this.minimumNanos = minimumNanos
    }

    /**
     * lastSynchronizedAtMs is null until a frame has been emitted; waitingFor reports both sensors
     * when no device is connected.
     */
    override fun health(now: Long) = mapOf<String, Any?>(
        "schemaVersion" to 1,
        "observedAtMs" to timestamp(now),
        "lastSynchronizedAtMs" to (lastMotionNanos.takeIf { hasMotion }?.let(::timestamp)),
        "streams" to emptyList<String>(),
        "pendingAttitudes" to 0,
        "missingLowerBrackets" to synchronizer.missingLowerBrackets,
        "oversizedBrackets" to synchronizer.oversizedBrackets,
        "expiredAttitudes" to synchronizer.expiredFrames,
        "waitingFor" to if (connection.device == null) listOf("acceleration", "rotation_rate") else synchronizer.waitingFor,
    )

    /**
     * Motion counts as stale 100 ms after the last frame, and heartbeats are limited to one per
     * 200 ms: last motion at 1.00 s and a poll at 1.15 s sends a heartbeat if the previous one was
     * at 0.95 s or earlier.
     */
    override fun pollIncomplete(now: Long) {
        if (!running) return
        if (connection.device == null || now - lastMotionNanos > 100_000_000) {
            hasMotion = false
            if (now - lastHeartbeat >= 200_000_000) {
                lastHeartbeat = now
                heartbeat(now)
            }
        }
    }

    override fun flushIncomplete(now: Long) {
        pollIncomplete(now)
    }

    /**
     * Reports both sensors as missing with no samples, with the diagnostics block attached.
     */
    private fun heartbeat(now: Long) {
        if (now < minimumNanos) return
        emit(mapOf(
            "type" to "sensor",
            "timestampMs" to timestamp(now),
            "measurementTimestampMs" to timestamp(now),
            "rawImuSource" to mapOf("sourceKind" to "bluetooth", "sourceId" to device.deviceId, "sessionId" to "${id}:${acquisition}"),
            "sensorSamples" to emptyList<Map<String, Any?>>(),
            "missingSensors" to listOf("accelerometer", "gyroscope"),
            "nativeDiagnostics" to diagnostics(now),
        ), now)
    }
}
