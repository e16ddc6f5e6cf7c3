/*
 * Registers GNSS measurement and satellite-status callbacks with the platform LocationManager,
 * turns each event into capped maps of finite, range-checked values, and hands them to a
 * GnssDiagnosticBuffer that callers later read through drain. start first calls stop and resets
 * the buffer, then registers both callbacks. At each step that cannot proceed it records a status
 * string: "unsupported", "unavailable" or a failure status. A generation counter, bumped by every
 * stop, is checked together with the caller's isCurrent predicate inside every callback, so events
 * from an earlier or abandoned run change nothing. The static helpers in the companion do the
 * per-event conversion, and location is the only one callers can reach.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.location.GnssClock
import android.location.GnssMeasurement
import android.location.GnssMeasurementsEvent
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Build
import android.os.SystemClock
import androidx.core.location.LocationManagerCompat

/**
 * Deprecation warnings are suppressed for the whole class, which covers calls such as
 * Location.isFromMockProvider on older API levels.
 */
@Suppress("DEPRECATION")
class GnssDiagnostics(private val context: Context) {
    /**
     * Written by both callbacks on context.mainExecutor and read through drain and resetCapture;
     * start and stop reset it.
     */
    private val buffer = GnssDiagnosticBuffer()
    /**
     * Kept so stop can unregister through the same LocationManager instance the callbacks were
     * registered with.
     */
    private var manager: LocationManager? = null
    private var measurementsCallback: GnssMeasurementsEvent.Callback? = null
    private var satellitesCallback: GnssStatus.Callback? = null
    /**
     * Each start captures the value current after its own stop call. Every later stop increments
     * it, so callbacks built by an earlier start no longer match.
     */
    private var generation = 0L

    fun start(isCurrent: () -> Boolean) {
        // Calling stop first unregisters any previous run and advances the generation before the
        // new one is captured, so two starts never leave two live registrations feeding the
        // buffer.
        stop()
        buffer.reset()
        val registrationGeneration = generation

        // Two outcomes are handled separately. If getSystemService throws, both streams get the
        // failure status. If it yields null or something other than a LocationManager, both are
        // marked unsupported. In either case nothing is registered.
        val locationManager = try {
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        } catch (error: RuntimeException) {
            val status = GnssDiagnosticBuffer.failureStatus(error)
            buffer.measurementsStatus(status)
            buffer.satellitesStatus(status)
            return
        } ?: run {
            buffer.measurementsStatus("unsupported")
            buffer.satellitesStatus("unsupported")
            return
        }
        manager = locationManager
        try {
            // A missing "gps" provider is treated as no GNSS at all, so neither callback is
            // registered.
            if ("gps" !in locationManager.allProviders) {
                buffer.measurementsStatus("unsupported")
                buffer.satellitesStatus("unsupported")
                return
            }
        } catch (error: RuntimeException) {
            val status = GnssDiagnosticBuffer.failureStatus(error)
            buffer.measurementsStatus(status)
            buffer.satellitesStatus(status)
            return
        }

        // The receipt time is sampled before any conversion, so receivedNanos reflects when the
        // event arrived rather than how long validation took.
        val nativeCallback = measurementsCallback@{ event: GnssMeasurementsEvent ->
            if (!isCurrentRun(registrationGeneration, isCurrent)) return@measurementsCallback
            val systemNanos = SystemClock.elapsedRealtimeNanos()
            try {
                val clock = clock(event.clock)
                // clock returns null when timeNanos or the discontinuity count is negative. The
                // whole epoch is then counted as lost, together with its raw measurement count.
                if (clock == null) {
                    buffer.lostEpoch(event.measurements.size)
                    return@measurementsCallback
                }
                // At most 128 measurements are kept per epoch.
                val measurements = event.measurements.take(GnssDiagnosticBuffer.MAX_MEASUREMENTS)
                    .mapNotNull(::measurement)
                // totalMeasurements is the raw count, not the kept count. For example, 140 raw
                // measurements are cut to 128 and 3 fail validation, so 125 are passed alongside a
                // total of 140.
                buffer.epoch(
                    receivedNanos = systemNanos,
                    measuredNanos = event.clock
                        .takeIf { it.hasElapsedRealtimeNanos() }
                        ?.elapsedRealtimeNanos,
                    clock = clock,
                    measurements = measurements,
                    totalMeasurements = event.measurements.size,
                    elapsedRealtimeUncertaintyNanos = event.clock
                        .takeIf { it.hasElapsedRealtimeUncertaintyNanos() }
                        ?.elapsedRealtimeUncertaintyNanos
                        ?.let(::finite),
                    tracking = tracking(event),
                )
            } catch (error: RuntimeException) {
                // Any runtime exception while converting discards the entire epoch rather than
                // passing a partial one, and the error replaces the measurements status.
                buffer.lostEpoch()
                buffer.measurementsStatus(GnssDiagnosticBuffer.failureStatus(error))
            }
        }
        // Kept in a named object so the same instance can be handed to unregister in stop;
        // received events are forwarded to nativeCallback.
        val registrationListener = object : GnssMeasurementsEvent.Callback() {
            override fun onGnssMeasurementsReceived(event: GnssMeasurementsEvent) {
                nativeCallback(event)
            }

            override fun onStatusChanged(status: Int) {
                if (!isCurrentRun(registrationGeneration, isCurrent)) return
                // Availability is only mapped from this callback before API 31.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
                    buffer.measurementsStatus(
                        when (status) {
                            GnssMeasurementsEvent.Callback.STATUS_NOT_SUPPORTED -> "unsupported"
                            GnssMeasurementsEvent.Callback.STATUS_READY -> "available"
                            // Not-allowed, location-disabled and any unrecognised status code all
                            // map to "unavailable".
                            GnssMeasurementsEvent.Callback.STATUS_NOT_ALLOWED,
                            GnssMeasurementsEvent.Callback.STATUS_LOCATION_DISABLED -> "unavailable"
                            else -> "unavailable"
                        },
                    )
                }
            }
        }
        try {
            // On API 31 and later a missing measurement capability marks the stream unsupported,
            // but registration is still attempted. A false result then leaves "unsupported" in
            // place instead of overwriting it with "unavailable".
            val unsupported = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S &&
                !locationManager.gnssCapabilities.hasMeasurements()
            if (unsupported) buffer.measurementsStatus("unsupported")
            // The field is set before registering, so stop still tries to unregister the listener
            // if registration throws. Unregistration errors are swallowed there.
            measurementsCallback = registrationListener
            val registration = LocationManagerCompat.registerGnssMeasurementsCallback(
                locationManager,
                context.mainExecutor,
                registrationListener,
            )
            if (registration) {
                measurementsCallback = registrationListener
            } else if (!unsupported) {
                buffer.measurementsStatus("unavailable")
            }
        } catch (error: RuntimeException) {
            buffer.measurementsStatus(GnssDiagnosticBuffer.failureStatus(error))
        }

        val nativeStatusCallback = object : GnssStatus.Callback() {
            override fun onStarted() {
                if (isCurrentRun(registrationGeneration, isCurrent)) buffer.satellitesStatus("available")
            }

            override fun onStopped() {
                if (isCurrentRun(registrationGeneration, isCurrent)) buffer.satellitesStatus("unavailable")
            }

            // Stale callbacks return at once. For current ones the receipt time is taken before
            // the snapshot is converted, as in the measurements path.
            override fun onSatelliteStatusChanged(status: GnssStatus) {
                if (!isCurrentRun(registrationGeneration, isCurrent)) return
                val systemNanos = SystemClock.elapsedRealtimeNanos()
                try {
                    // Only the first MAX_SATELLITES indices are read. A satellite is skipped when
                    // its svid or constellation is negative, or when its C/N0, elevation or
                    // azimuth is not finite; the remaining fields are optional and become null
                    // instead.
                    val satellites = (0 until minOf(status.satelliteCount, GnssDiagnosticBuffer.MAX_SATELLITES))
                        .mapNotNull { index ->
                            val svid = status.getSvid(index)
                            val constellation = status.getConstellationType(index)
                            if (svid < 0 || constellation < 0) return@mapNotNull null
                            val cn0 = finite(status.getCn0DbHz(index).toDouble()) ?: return@mapNotNull null
                            val elevation = finite(status.getElevationDegrees(index).toDouble())
                                ?: return@mapNotNull null
                            val azimuth = finite(status.getAzimuthDegrees(index).toDouble())
                                ?: return@mapNotNull null
                            mapOf(
                                "svid" to svid,
                                "constellationType" to constellation,
                                "usedInFix" to status.usedInFix(index),
                                "cn0DbHz" to cn0,
                                "elevationDeg" to elevation,
                                "azimuthDeg" to azimuth,
                                "carrierFrequencyHz" to if (status.hasCarrierFrequencyHz(index)) {
                                    nonnegative(status.getCarrierFrequencyHz(index).toDouble())
                                } else {
                                    null
                                },
                                "quality" to mapOf(
                                    "basebandCn0DbHz" to optionalNumber {
                                        if (status.hasBasebandCn0DbHz(index)) {
                                            status.getBasebandCn0DbHz(index).toDouble()
                                        } else {
                                            null
                                        }
                                    },
                                    "hasEphemeris" to status.hasEphemerisData(index),
                                    "hasAlmanac" to status.hasAlmanacData(index),
                                ),
                            )
                        }
                    // The raw satelliteCount is passed next to the filtered list, so the number
                    // capped or rejected can be worked out from the two.
                    buffer.satellites(systemNanos, satellites, status.satelliteCount)
                } catch (error: RuntimeException) {
                    // A failure part-way through a snapshot discards it whole and records the
                    // error as the satellites status.
                    buffer.lostSatelliteSnapshot()
                    buffer.satellitesStatus(GnssDiagnosticBuffer.failureStatus(error))
                }
            }
        }
        try {
            // Assigned before registering for the same reason as the measurements listener: stop
            // can still attempt to unregister it.
            satellitesCallback = nativeStatusCallback
            val registered = locationManager.registerGnssStatusCallback(
                context.mainExecutor,
                nativeStatusCallback,
            )
            if (registered) {
                satellitesCallback = nativeStatusCallback
            } else {
                buffer.satellitesStatus("unavailable")
            }
        } catch (error: RuntimeException) {
            buffer.satellitesStatus(GnssDiagnosticBuffer.failureStatus(error))
        }
    }

    /**
     * The generation makes callbacks already queued on the main executor inert
     * after [stop] returns.
     */
    private fun isCurrentRun(registrationGeneration: Long, isCurrent: () -> Boolean): Boolean =
        generation == registrationGeneration && isCurrent()

    /**
     * The generation is incremented first, so callbacks already queued on the main executor become
     * inert even while unregistration is under way. Unregistration errors are swallowed, so the
     * fields and the buffer are always cleared.
     */
    fun stop() {
        generation += 1
        val activeManager = manager
        if (activeManager != null) {
            measurementsCallback?.let {
                runCatching { LocationManagerCompat.unregisterGnssMeasurementsCallback(activeManager, it) }
            }
            satellitesCallback?.let { runCatching { activeManager.unregisterGnssStatusCallback(it) } }
        }
        measurementsCallback = null
        satellitesCallback = null
        manager = null
        buffer.reset()
    }

    /**
     * Delegates directly to the buffer. The timestamp function converts elapsed-realtime
     * nanoseconds into the caller's time base.
     */
    fun drain(
        timestamp: (Long) -> Double,
        minimumNanos: Long,
    ): Map<String, Any?>? = buffer.drain(timestamp, minimumNanos)

    fun resetCapture(minimumNanos: Long) {
        buffer.resetCapture(minimumNanos)
    }

    companion object {
        /**
         * Used for optional quality fields. A missing value, a non-finite value or a read that
         * throws all yield null, so one bad optional field never drops the surrounding measurement
         * or satellite.
         */
        private fun optionalNumber(read: () -> Double?): Double? =
            try {
                read()?.takeIf { it.isFinite() }
            } catch (error: RuntimeException) {
                null
            }

        /**
         * isFullTracking is read only on API 34 and later, and only when the event reports it. Any
         * other case, or a read that throws, gives null.
         */
        private fun tracking(event: GnssMeasurementsEvent): GnssTrackingEvidence {
            val fullTracking = try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
                    event.hasIsFullTracking()
                ) {
                    event.isFullTracking
                } else {
                    null
                }
            } catch (error: RuntimeException) {
                null
            }
            // Automatic gain control data is unavailable before API 33, so the status is
            // "unsupported" with an empty list there.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                return GnssTrackingEvidence(fullTracking, "unsupported", emptyList())
            }
            return try {
                val controls = event.gnssAutomaticGainControls
                // At most 32 entries are examined. An entry is rejected when its constellation is
                // negative, its carrier frequency is non-finite or not positive, or its level is
                // non-finite. The dropped count covers both the cap and rejections: 40 controls,
                // 32 taken, 2 rejected gives 30 kept and 10 dropped.
                val values = controls.take(32)
                    .mapNotNull { value ->
                        val carrierFrequencyHz = value.carrierFrequencyHz.toDouble()
                        val levelDb = value.levelDb
                        if (value.constellationType < 0 || !carrierFrequencyHz.isFinite() ||
                            carrierFrequencyHz <= 0.0 || !levelDb.isFinite()
                        ) {
                            null
                        } else {
                            GnssAgcEvidence(value.constellationType, carrierFrequencyHz, levelDb)
                        }
                    }
                GnssTrackingEvidence(
                    fullTracking = fullTracking,
                    automaticGainControlStatus = if (controls.isEmpty()) "unavailable" else "available",
                    automaticGainControls = values,
                    droppedAutomaticGainControls = controls.size - values.size,
                )
            } catch (error: RuntimeException) {
                // A read failure keeps the full-tracking flag already obtained but reports the
                // gain controls as unavailable and empty.
                GnssTrackingEvidence(fullTracking, "unavailable", emptyList())
            }
        }

        /**
         * NaN and both infinities become null; every other value passes unchanged.
         */
        private fun finite(value: Double): Double? = value.takeIf { it.isFinite() }

        /**
         * Also rejects negatives. Negative zero passes, since it compares equal to 0.0.
         */
        private fun nonnegative(value: Double): Double? = finite(value)?.takeIf { it >= 0.0 }

        /**
         * Control characters are removed before truncation, so the limit counts only characters
         * that are kept.
         */
        private fun text(value: String?, maximumCharacters: Int): String? =
            value
                ?.filterNot { it.isISOControl() }
                ?.take(maximumCharacters)

        private fun clock(value: GnssClock): Map<String, Any?>? {
            // A negative timeNanos or discontinuity count rejects the clock, and with it the whole
            // epoch.
            if (value.timeNanos < 0 || value.hardwareClockDiscontinuityCount < 0) return null
            return mapOf(
                "timeNanos" to value.timeNanos.toString(),
                "hardwareClockDiscontinuityCount" to value.hardwareClockDiscontinuityCount,
                "fullBiasNanos" to value.takeIf { it.hasFullBiasNanos() }?.fullBiasNanos?.toString(),
                "biasNanos" to value.takeIf { it.hasBiasNanos() }?.biasNanos?.let(::finite),
                "biasUncertaintyNanos" to value.takeIf { it.hasBiasUncertaintyNanos() }
                    ?.biasUncertaintyNanos
                    ?.let(::nonnegative),
                "driftNanosPerSecond" to value.takeIf { it.hasDriftNanosPerSecond() }
                    ?.driftNanosPerSecond
                    ?.let(::finite),
                "driftUncertaintyNanosPerSecond" to value.takeIf { it.hasDriftUncertaintyNanosPerSecond() }
                    ?.driftUncertaintyNanosPerSecond
                    ?.let(::nonnegative),
                "timeUncertaintyNanos" to value.takeIf { it.hasTimeUncertaintyNanos() }
                    ?.timeUncertaintyNanos
                    ?.let(::nonnegative),
            )
        }

        private fun measurement(value: GnssMeasurement): Map<String, Any?>? {
            // Required integer fields must be non-negative, and the core float fields that follow
            // must be finite, with uncertainties also non-negative. Failing any one of these drops
            // the measurement, and the epoch's total count still includes it.
            if (value.svid < 0 || value.constellationType < 0 || value.state < 0 ||
                value.accumulatedDeltaRangeState < 0 || value.receivedSvTimeNanos < 0 ||
                value.receivedSvTimeUncertaintyNanos < 0
            ) {
                return null
            }
            val timeOffsetNanos = finite(value.timeOffsetNanos) ?: return null
            val cn0DbHz = finite(value.cn0DbHz) ?: return null
            val pseudorangeRateMetersPerSecond = finite(value.pseudorangeRateMetersPerSecond)
                ?: return null
            val pseudorangeRateUncertainty = nonnegative(
                value.pseudorangeRateUncertaintyMetersPerSecond,
            ) ?: return null
            val accumulatedDeltaRangeMeters = finite(value.accumulatedDeltaRangeMeters)
                ?: return null
            val accumulatedDeltaRangeUncertainty = nonnegative(
                value.accumulatedDeltaRangeUncertaintyMeters,
            ) ?: return null
            // Values outside 0..2, or a read that throws, collapse to 0, which is
            // GnssMeasurement's unknown multipath indicator.
            val multipathIndicator = try {
                value.multipathIndicator.takeIf { it in 0..2 } ?: 0
            } catch (error: RuntimeException) {
                0
            }
            // As in the clock map, received satellite time and its uncertainty are emitted as
            // strings to keep their full 64-bit precision.
            return mapOf(
                "svid" to value.svid,
                "constellationType" to value.constellationType,
                "state" to value.state,
                "receivedSvTimeNanos" to value.receivedSvTimeNanos.toString(),
                "receivedSvTimeUncertaintyNanos" to
                    value.receivedSvTimeUncertaintyNanos.toString(),
                "timeOffsetNanos" to timeOffsetNanos,
                "cn0DbHz" to cn0DbHz,
                "pseudorangeRateMps" to pseudorangeRateMetersPerSecond,
                "pseudorangeRateUncertaintyMps" to pseudorangeRateUncertainty,
                "accumulatedDeltaRangeState" to value.accumulatedDeltaRangeState,
                "accumulatedDeltaRangeMeters" to accumulatedDeltaRangeMeters,
                "accumulatedDeltaRangeUncertaintyMeters" to accumulatedDeltaRangeUncertainty,
                "carrierFrequencyHz" to
                    value.takeIf { it.hasCarrierFrequencyHz() }?.carrierFrequencyHz?.toDouble()?.let(::nonnegative),
                "codeType" to value.takeIf { it.hasCodeType() }?.codeType?.let { text(it, 32) },
                "quality" to mapOf(
                    "basebandCn0DbHz" to optionalNumber {
                        if (value.hasBasebandCn0DbHz()) value.basebandCn0DbHz else null
                    },
                    "automaticGainControlLevelDb" to optionalNumber {
                        if (value.hasAutomaticGainControlLevelDb()) {
                            value.automaticGainControlLevelDb
                        } else {
                            null
                        }
                    },
                    "snrDb" to optionalNumber { if (value.hasSnrInDb()) value.snrInDb else null },
                    "multipathIndicator" to multipathIndicator,
                    "fullInterSignalBiasNanos" to optionalNumber {
                        if (value.hasFullInterSignalBiasNanos()) {
                            value.fullInterSignalBiasNanos
                        } else {
                            null
                        }
                    },
                    "fullInterSignalBiasUncertaintyNanos" to optionalNumber {
                        if (value.hasFullInterSignalBiasUncertaintyNanos()) {
                            // A negative uncertainty becomes null; non-finite values are then
                            // removed by optionalNumber.
                            value.fullInterSignalBiasUncertaintyNanos.takeIf { it >= 0.0 }
                        } else {
                            null
                        }
                    },
                    "satelliteInterSignalBiasNanos" to optionalNumber {
                        if (value.hasSatelliteInterSignalBiasNanos()) {
                            value.satelliteInterSignalBiasNanos
                        } else {
                            null
                        }
                    },
                    "satelliteInterSignalBiasUncertaintyNanos" to optionalNumber {
                        if (value.hasSatelliteInterSignalBiasUncertaintyNanos()) {
                            value.satelliteInterSignalBiasUncertaintyNanos.takeIf { it >= 0.0 }
                        } else {
                            null
                        }
                    },
                ),
            )
        }

        /**
         * Converts a Location for callers outside this class. Optional fields are null when absent
         * or out of range. Altitude must lie between -1000 and 100000 metres, so 120000 becomes
         * null. Accuracy and uncertainty values must be finite and non-negative. The provider name
         * is stripped of control characters and cut to 64 characters.
         */
        fun location(value: Location): Map<String, Any?> = mapOf(
            "provider" to text(value.provider, 64),
            "speedAccuracyMps" to value.takeIf { it.hasSpeedAccuracy() }
                ?.speedAccuracyMetersPerSecond
                ?.toDouble()
                ?.let(::finite)
                ?.takeIf { it >= 0.0 },
            "elapsedRealtimeUncertaintyNanos" to value.takeIf { it.hasElapsedRealtimeUncertaintyNanos() }
                ?.elapsedRealtimeUncertaintyNanos
                ?.let(::finite)
                ?.takeIf { it >= 0.0 },
            "altitudeMeters" to value.takeIf { it.hasAltitude() }
                ?.altitude
                ?.let(::finite)
                ?.takeIf { it >= -1_000.0 && it <= 100_000.0 },
            "verticalAccuracyMeters" to value.takeIf { it.hasVerticalAccuracy() }
                ?.verticalAccuracyMeters
                ?.toDouble()
                ?.let(::nonnegative),
            "isMock" to if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // On API 31 and later isMock is used; older levels fall back to the deprecated
                // isFromMockProvider.
                value.isMock
            } else {
                value.isFromMockProvider
            },
        )
    }
}
