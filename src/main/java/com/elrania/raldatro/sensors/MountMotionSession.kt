/*
 * Captures phone motion through Android's SensorManager, validates each event and routes
 * accelerometer, gyroscope, gravity and game-rotation-vector readings into one of two
 * synchronizers, which the policy chooses: an attitude-based one or a raw-IMU one. Sensor
 * callbacks arrive on the given handler's thread in onSensorChanged. It feeds health, raw
 * recording and vibration diagnostics, then filters each sample and hands it to a synchronizer.
 * emitSynchronized drains matched samples and sends each one to onObservation through
 * emitWithDiagnostics, which adds gyro, phone and pipeline diagnostics. start must run before
 * events are accepted, and stop clears all buffers so later callbacks and polls return early
 * through the running flag.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.SystemClock
import java.io.File
import java.util.UUID
import kotlin.math.sqrt

internal class MountMotionSession(
    context: Context,
    private val manager: SensorManager,
    private val handler: Handler,
    override val policy: MotionCapturePolicy,
    rawDiagnostics: Boolean,
    private val onObservation: (Map<String, Any?>, Long) -> Unit,
) : SensorEventListener, MotionSourceSession {
    /**
     * epochMs and originNanos are read together so timestamp() can map elapsed-realtime
     * nanoseconds onto wall-clock milliseconds for the whole session.
     */
    override val id: String = UUID.randomUUID().toString()
    override val epochMs: Double = System.currentTimeMillis().toDouble()
    override val originNanos: Long = SystemClock.elapsedRealtimeNanos()
    /**
     * Holds the receive time, not the measurement time, of the last synchronized sample emitted;
     * it stays at originNanos until the first emission.
     */
    override var lastMotionNanos = originNanos
        private set
    private val synchronizer = MountMotionSynchronizer(policy.filtered)
    private val rawSynchronizer = RawImuSynchronizer(policy.usesImuFallback)
    /**
     * In raw-IMU mode only accelerometer and gyroscope are captured independently; otherwise every
     * CaptureSensor value is.
     */
    private val independentCapture = IndependentSensorCapture(
        originNanos,
        if (policy.usesRawImu) {
            setOf(CaptureSensor.ACCELEROMETER, CaptureSensor.GYROSCOPE)
        } else CaptureSensor.values().toSet(),
    )
    private val accelerationFilter = MotionLowPass()
    private val rotationFilter = MotionLowPass()
    private val vibration = MotionVibrationDiagnostics(policy)
    /**
     * Created only when the policy asks for raw recording; it is written under the app's files
     * directory in "sensor-raw".
     */
    private val rawRecording = if (policy.recordRaw) RawMotionRecording(
        File(context.filesDir, "sensor-raw"),
        id,
        epochMs,
        originNanos,
    ) else null
    private val sensorHealth = MountSensorHealth()
    private val gyroDiagnostics = GyroDiagnostics(epochMs, originNanos, rawDiagnostics)
    private val phoneDiagnostics = PhoneDiagnostics(context, handler, ::timestamp)
    private var running = false
    /**
     * Counts events rejected by the clock window, by having fewer than three or non-finite values,
     * or by a quaternion norm outside 0.9..1.1.
     */
    override var droppedInputCount = 0L
        private set
    private var rawSequence = 0L
    override var hasMotion = false
        private set

    /**
     * Reports the dropped count of whichever synchronizer the policy routes samples into.
     */
    override val synchronizerDroppedCount get() = if (policy.usesRawImu) rawSynchronizer.droppedCount else synchronizer.droppedCount

    /**
     * Example: with epochMs 1_000_000.0 and originNanos 5_000_000_000, nanos 5_250_000_000 maps to
     * 1_000_250.0 ms.
     */
    override fun timestamp(nanos: Long): Double =
        epochMs + (nanos - originNanos) / 1_000_000.0

    /**
     * Fields the raw-IMU synchronizer has no counterpart for are reported as 0, and
     * lastSynchronizedAtMs is null until a sample has been emitted.
     */
    override fun health(now: Long): Map<String, Any?> = mapOf(
        "schemaVersion" to 1,
        "observedAtMs" to timestamp(now),
        "lastSynchronizedAtMs" to if (hasMotion) timestamp(lastMotionNanos) else null,
        "streams" to sensorHealth.snapshot(::timestamp),
        "pendingAttitudes" to if (policy.usesRawImu) 0 else synchronizer.pendingAttitudes,
        "missingLowerBrackets" to if (policy.usesRawImu) rawSynchronizer.missingLowerBrackets else synchronizer.missingLowerBrackets,
        "oversizedBrackets" to if (policy.usesRawImu) rawSynchronizer.oversizedBrackets else synchronizer.oversizedBrackets,
        "expiredAttitudes" to if (policy.usesRawImu) 0L else synchronizer.expiredAttitudes,
        "waitingFor" to if (policy.usesRawImu) rawSynchronizer.waitingFor else synchronizer.waitingFor,
    )

    /**
     * Moves the start of each diagnostic capture window to minimumNanos; the vibration report is
     * reset without a time bound.
     */
    override fun resetDiagnosticCapture(minimumNanos: Long) {
        independentCapture.resetCapture(minimumNanos)
        gyroDiagnostics.resetCapture(minimumNanos)
        phoneDiagnostics.resetCapture(minimumNanos)
        vibration.resetReport()
    }

    /**
     * running is checked again after emitSynchronized because that call runs onObservation, and
     * the session may have been stopped during it.
     */
    override fun pollIncomplete(now: Long) {
        if (!running) return
        emitSynchronized(now)
        if (running) independentCapture.poll(now, ::timestamp)?.let { emitWithDiagnostics(it, now, now) }
    }

    /**
     * Forces out any partial independent capture without draining the synchronizers.
     */
    override fun flushIncomplete(now: Long) {
        if (!running) return
        independentCapture.flush(now, ::timestamp)?.let { emitWithDiagnostics(it, now, now) }
    }

    override fun setRawDiagnostics(enabled: Boolean) {
        gyroDiagnostics.setRawSamples(enabled)
    }

    override fun start() {
        // running is set before registration so events delivered while listeners are still being
        // registered are accepted.
        running = true
        phoneDiagnostics.start()
        // Returns false when the device has no default sensor of that type or registration fails.
        // The sampling period is 0 µs (fastest) when filtered, otherwise 20_000 µs, about 50 Hz.
        fun register(type: Int): Boolean {
            val sensor = manager.getDefaultSensor(type) ?: return false
            if (type == Sensor.TYPE_GYROSCOPE) {
                gyroDiagnostics.describeCalibrated(diagnosticDescription(sensor))
            }
            // Deliver sensor events on the given handler's thread.
            return manager.registerListener(
                this,
                sensor,
                if (policy.filtered) 0 else 20_000,
                handler,
            )
        }
        // If registration throws, stop unregisters any listeners already added and releases
        // diagnostics before the error propagates.
        try {
            MountSensorRegistration.register(policy, ::register)
        } catch (error: Exception) {
            stop()
            throw error
        }

        // The uncalibrated gyroscope is optional: any failure here only marks it unavailable and
        // never aborts start.
        try {
            val uncalibratedGyro = manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED)
            gyroDiagnostics.configureUncalibrated(
                uncalibratedGyro != null,
                uncalibratedGyro?.let(::diagnosticDescription),
            ) {
                // Passed to configureUncalibrated as the registration action; it yields false when
                // the sensor is absent.
                uncalibratedGyro != null && manager.registerListener(
                    this,
                    uncalibratedGyro,
                    if (policy.filtered) 0 else 20_000,
                    handler,
                )
            }
        } catch (_: Exception) {
            gyroDiagnostics.markUncalibratedUnavailable()
        }
    }

    override fun stop() {
        // unregisterListener(this) removes this listener from every sensor it was registered for;
        // clearing running first makes callbacks that are still queued return early.
        running = false
        manager.unregisterListener(this)
        synchronizer.clear()
        rawSynchronizer.clear()
        independentCapture.clear()
        gyroDiagnostics.clear()
        phoneDiagnostics.stop()
        rawRecording?.close()
        vibration.close()
    }

    override fun onSensorChanged(event: SensorEvent) {
        // The receive time is taken first so the clock check measures delivery lag as closely as
        // possible.
        val received = SystemClock.elapsedRealtimeNanos()
        if (!running) return
        val channel = when (event.sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "acceleration"
            Sensor.TYPE_GYROSCOPE -> "rotation_rate"
            Sensor.TYPE_GRAVITY -> "gravity"
            Sensor.TYPE_GAME_ROTATION_VECTOR -> "attitude"
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> "uncalibrated_rotation_rate"
            else -> return
        }
        // Example: origin 1 s, received 3 s, timestamp 2.4 s gives a lag of 0.6 s, which exceeds
        // 500 ms, so the event is outside. Health sees every event, but recording and vibration
        // see only in-window events with three or more finite values.
        val outsideClock = event.timestamp !in originNanos..received || received - event.timestamp > 500_000_000L
        sensorHealth.observe(channel, event.timestamp, received, outsideClock)
        if (!outsideClock && event.values.size >= 3 && event.values.all { it.isFinite() }) {
            val values = event.values.map(Float::toDouble)
            rawRecording?.append(
                event.sensor.type,
                event.timestamp,
                received,
                event.accuracy,
                values,
            )
            vibration.observe(channel, event.timestamp, values)
        }
        // Uncalibrated events feed only gyro diagnostics, taking values 0..2 as the rate and 3..5
        // as the bias estimate Android reports. They return before the clock check, so they never
        // increase droppedInputCount.
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE_UNCALIBRATED) {
            gyroDiagnostics.recordUncalibrated(
                event.timestamp,
                received,
                event.values.take(3).map(Float::toDouble),
                event.values.drop(3).take(3).map(Float::toDouble),
                event.accuracy,
            )
            return
        }
        // Calibrated gyro samples reach diagnostics even when the checks below then reject them.
        if (event.sensor.type == Sensor.TYPE_GYROSCOPE) {
            gyroDiagnostics.recordCalibrated(
                event.timestamp,
                received,
                event.values.take(3).map(Float::toDouble),
                event.accuracy,
            )
        }
        // Reject timestamps from before capture start, from the future, or older than 500 ms.
        if (event.timestamp !in originNanos..received || received - event.timestamp > 500_000_000) {
            droppedInputCount++
            return
        }
        // Events with fewer than three values or any NaN or infinite value are dropped.
        if (
            event.values.size < 3 ||
            event.values.any { !it.isFinite() }
        ) {
            droppedInputCount++
            return
        }
        // Accelerometer, gyroscope and gravity are handled here; game rotation vectors continue
        // below as attitudes.
        if (event.sensor.type != Sensor.TYPE_GAME_ROTATION_VECTOR) {
            val vector = when (event.sensor.type) {
                Sensor.TYPE_ACCELEROMETER -> MountVector.ACCELERATION
                Sensor.TYPE_GYROSCOPE -> MountVector.ROTATION_RATE
                Sensor.TYPE_GRAVITY -> MountVector.GRAVITY
                else -> return
            }
            val values = event.values.take(3).map(Float::toDouble)
            val captureKind = when (vector) {
                MountVector.ACCELERATION -> CaptureSensor.ACCELEROMETER
                MountVector.ROTATION_RATE -> CaptureSensor.GYROSCOPE
                MountVector.GRAVITY -> CaptureSensor.GRAVITY
            }
            // Independent capture always receives the unfiltered values, before any low-pass
            // filtering.
            independentCapture.offer(captureKind, event.timestamp, received, values)
            // Gravity, and every vector when unfiltered, pass through unchanged; a filter returns
            // null when it yields no output for this event, and the sample is then not forwarded.
            val emitted = when {
                !policy.filtered || vector == MountVector.GRAVITY -> TimedVector(event.timestamp, values)
                vector == MountVector.ACCELERATION ->
                    accelerationFilter.add(event.timestamp, values)
                else -> rotationFilter.add(event.timestamp, values)
            }
            if (emitted != null) {
                // In raw-IMU mode gravity is not an IMU channel; it is used only as a fallback
                // reference, where true marks a gravity reference and false a quaternion.
                if (policy.usesRawImu) {
                    val raw = when (vector) {
                        MountVector.ACCELERATION -> ImuVector.ACCELERATION
                        MountVector.ROTATION_RATE -> ImuVector.ROTATION_RATE
                        MountVector.GRAVITY -> null
                    }
                    if (raw != null) {
                        rawSynchronizer.add(raw, emitted.nanos, received, emitted.values)
                    } else if (policy.usesImuFallback) {
                        rawSynchronizer.addReference(true, emitted.nanos, received, emitted.values)
                    }
                } else {
                    synchronizer.addVector(vector, emitted.nanos, emitted.values)
                }
            }
            // Draining runs even when nothing was added, since a new receive time can make
            // buffered samples ready.
            emitSynchronized(received)
            return
        }
        // getQuaternionFromVector fills w, x, y, z; the list reorders them to x, y, z, w.
        val quaternion = FloatArray(4).also {
            SensorManager.getQuaternionFromVector(it, event.values)
        }
        val values = listOf(
            quaternion[1].toDouble(),
            quaternion[2].toDouble(),
            quaternion[3].toDouble(),
            quaternion[0].toDouble(),
        )
        val magnitude = sqrt(values.sumOf { it * it })
        // Drop attitudes whose quaternion norm is far from unit length.
        if (!magnitude.isFinite() || magnitude < 0.9 || magnitude > 1.1) {
            droppedInputCount++
            return
        }
        val normalizedQuaternion = values.map { it / magnitude }
        independentCapture.offer(
            CaptureSensor.ATTITUDE,
            event.timestamp,
            received,
            normalizedQuaternion,
        )
        // Attitudes go to the attitude synchronizer, or, in raw-IMU mode, only serve as fallback
        // references when fallback is enabled.
        if (!policy.usesRawImu) {
            synchronizer.addAttitude(event.timestamp, received, normalizedQuaternion)
        } else if (policy.usesImuFallback) {
            rawSynchronizer.addReference(false, event.timestamp, received, normalizedQuaternion)
        }
        emitSynchronized(received)
    }

    /**
     * For each drained sample, any independent capture that the sample completes is emitted first,
     * then the synchronized sample itself. running is rechecked after each emission because
     * onObservation runs in between.
     */
    private fun emitSynchronized(received: Long) {
        if (policy.usesRawImu) {
            for (sample in rawSynchronizer.drain(received)) {
                if (!running) return
                independentCapture.complete(sample.timestampNanos, received, ::timestamp)
                    ?.let { emitWithDiagnostics(it, received, sample.timestampNanos) }
                if (!running) return
                lastMotionNanos = received
                hasMotion = true
                emitWithDiagnostics(
                    mapOf(
                        "type" to "imu",
                        "timestampMs" to timestamp(received),
                        "measurementTimestampMs" to timestamp(sample.timestampNanos),
                        "sourceKind" to "phone",
                        "sourceId" to "phone:$id",
                        "sessionId" to id,
                        "sequence" to rawSequence++,
                        "acceleration" to sample.acceleration,
                        "rotationRate" to sample.rotationRate,
                        "rotationRateTimestampBeforeMs" to
                            timestamp(sample.rotationRateTimestampBeforeNanos),
                        "rotationRateTimestampAfterMs" to
                            timestamp(sample.rotationRateTimestampAfterNanos),
                    ) + if (sample.referenceGravity != null && sample.referenceQuaternion != null) {
                        mapOf(
                            "referenceGravity" to sample.referenceGravity,
                            "referenceQuaternion" to sample.referenceQuaternion,
                        )
                    } else {
                        emptyMap()
                    },
                    received,
                    sample.timestampNanos,
                )
            }
            return
        }
        for (sample in synchronizer.drain(received)) {
            if (!running) return
            independentCapture.complete(sample.timestampNanos, received, ::timestamp)
                ?.let { emitWithDiagnostics(it, received, sample.timestampNanos) }
            if (!running) return
            lastMotionNanos = received
            hasMotion = true
            emitWithDiagnostics(
                mapOf(
                    "type" to "motion",
                    "timestampMs" to timestamp(received),
                    "measurementTimestampMs" to timestamp(sample.timestampNanos),
                    "quaternion" to sample.quaternion,
                    "acceleration" to sample.acceleration,
                    "gravity" to sample.gravity,
                    "rotationRate" to sample.rotationRate,
                    "rotationRateTimestampBeforeMs" to
                        timestamp(sample.rotationRateTimestampBeforeNanos),
                    "rotationRateTimestampAfterMs" to
                        timestamp(sample.rotationRateTimestampAfterNanos),
                ),
                received,
                sample.timestampNanos,
            )
        }
    }

    /**
     * Wraps every outgoing event. In raw-IMU mode, "sensor" events from independent capture gain a
     * rawImuSource block. Gyro diagnostics are attached next. Any existing nativeDiagnostics map
     * is kept, or a version-only map is used, and phone and motionPipeline entries are added only
     * when their drains return data. Later keys win in each map merge.
     */
    private fun emitWithDiagnostics(
        event: Map<String, Any?>,
        received: Long,
        measured: Long,
    ) {
        val sourceScoped = if (policy.usesRawImu && event["type"] == "sensor") {
            event + mapOf(
                "rawImuSource" to mapOf(
                    "sourceKind" to "phone",
                    "sourceId" to "phone:$id",
                    "sessionId" to id,
                ),
            )
        } else event
        val scoped = gyroDiagnostics.attachTo(sourceScoped, measured)
        val phone = phoneDiagnostics.drain(received, measured)
        val native = ((scoped["nativeDiagnostics"] as? Map<*, *>)?.let {
            @Suppress("UNCHECKED_CAST")
            it as Map<String, Any?>
        } ?: mapOf("version" to "android-capture-v1")) +
            (phone?.let { mapOf("phone" to it) } ?: emptyMap()) +
            (vibration.drain(received, ::timestamp, rawRecording?.snapshot())
                ?.let { mapOf("motionPipeline" to it) } ?: emptyMap())
        // The measurement time, not the receive time, goes to the callback as the event's time.
        onObservation(scoped + mapOf("nativeDiagnostics" to native), measured)
    }

    /**
     * Only gyroscope accuracy changes are forwarded, with true marking the uncalibrated sensor.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        if (!running) return
        when (sensor?.type) {
            Sensor.TYPE_GYROSCOPE -> gyroDiagnostics.accuracyChanged(false, accuracy)
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED -> gyroDiagnostics.accuracyChanged(true, accuracy)
        }
    }

    /**
     * Returns null when the sensor's resolution or maximum range is not finite, or when reading
     * its properties throws.
     */
    private fun diagnosticDescription(sensor: Sensor) = try {
        if (!sensor.resolution.isFinite() || !sensor.maximumRange.isFinite()) {
            null
        } else GyroSensorDescription(
            sensor.name,
            sensor.vendor,
            sensor.version,
            sensor.type,
            sensor.resolution.toDouble(),
            sensor.maximumRange.toDouble(),
            sensor.minDelay,
        )
    } catch (_: Exception) {
        null
    }

    companion object {
        /**
         * True only if every sensor type the policy requires has a default sensor; nothing is
         * registered.
         */
        fun supported(
            manager: SensorManager,
            policy: MotionCapturePolicy = MotionCapturePolicy(),
        ): Boolean {
            return MountSensorRegistration.required(policy).all {
                manager.getDefaultSensor(it) != null
            }
        }
    }
}
