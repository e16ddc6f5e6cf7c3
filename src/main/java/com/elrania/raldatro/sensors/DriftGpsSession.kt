/*
 * Runs one GPS acquisition fed either by the phone's GPS provider or by enclosure fixes passed to
 * offerExternal, and reports its state through callbacks. start() checks permission and location
 * services, then begins updates, diagnostics, tracking, the one-second tick and, when background
 * use is on, a foreground service; a start while already running only updates the policy. Each fix
 * goes through handle() into readiness and updateRate, and publish() sends a snapshot when the
 * derived state changes or when forced. Record visibility, app foreground, recording and
 * track-session flags feed updateGrace, which starts or clears a grace lease that the tick turns
 * into a stop once it expires. Service callbacks are matched by a generation number, so stale
 * starts are stopped and stale reports ignored.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import expo.modules.kotlin.Promise
import java.util.UUID

/**
 * The GPS session behind DriftSensors: phone or enclosure fixes, readiness, the grace lease after
 * leaving Record, GNSS diagnostics and the foreground service that continues it in the background.
 */
@SuppressLint("MissingPermission")
class DriftGpsSession(private val context: Context) {
    companion object {
        const val ENCLOSURE_PROVIDER = "raldatro-enclosure"
        /**
         * Passed as the minimum interval with a minimum distance of 0 m, so fixes arrive even
         * while the phone stands still.
         */
        private const val LOCATION_INTERVAL_MS = 100L
        /**
         * Grace expiry is only checked on a tick, so a stop can come up to a second after the
         * deadline.
         */
        private const val TICK_MS = 1_000L

        /** The newest session; the service acts only on the one whose id its intent carries. */
        var current: DriftGpsSession? = null
            private set
    }

    val id: String = UUID.randomUUID().toString()
    var recording = false
        private set
    var trackSession = false
        private set
    var external = false
        private set
    var usesEnclosure: (() -> Boolean)? = null
        private set
    var recordVisible = false
        private set
    var foreground = false
        private set
    var backgroundEnabled = false
        private set
    var hasForegroundService = false
        private set

    private val handler = Handler(Looper.getMainLooper())
    private val manager = context.getSystemService(LocationManager::class.java)
    /**
     * Lets snapshot() and preparation() read readiness before any start; start() replaces it with
     * one built for the caller's policy when the session is not running.
     */
    private var readiness = GpsReadiness(GpsPolicy(0, 1_000.0, "default"))
    private val updateRate = GpsUpdateRate()
    private val grace = GpsGraceLease()
    private val diagnostics = GnssDiagnostics(context)
    private val tracking = CalibrationGnssTracking(context)
    /**
     * True from start() until turnOff(); the listener, tick and offerExternal ignore everything
     * while it is false.
     */
    private var running = false
    /**
     * Reported only while not running; while running the state comes from readiness.
     */
    private var state = "off"
    private var message: String? = null
    /**
     * The last state sent; unforced publishes that would repeat it are skipped.
     */
    private var published: String? = null
    private var mountSessionId: String? = null
    private var service: DriftGpsService? = null
    /**
     * Raised on every service start and stop and carried in each start intent; callbacks with any
     * other value are ignored.
     */
    private var serviceGeneration = 0L
    /**
     * The callbacks start as no-ops, so events before their setters run are dropped.
     */
    private var onStatus: (Map<String, Any?>) -> Unit = {}
    private var onFailure: (String) -> Unit = {}
    private var onTrackStop: () -> Unit = {}
    private var onLocation: (Location, Long) -> Unit = { _, _ -> }

    /**
     * Phone fixes are stamped as received at the moment the listener runs.
     */
    private val listener = LocationListener { location ->
        handle(location, SystemClock.elapsedRealtimeNanos())
    }

    /**
     * Keeps publishing while running, so state changes that come from time passing alone, without
     * a new fix, still go out within a second.
     */
    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (grace.expired(nowMs())) {
                // Expiry stops the session without marking a manual stop, unlike stop().
                turnOff("off", null)
                return
            }
            publish()
            handler.postDelayed(this, TICK_MS)
        }
    }

    init {
        // Each new session becomes current, replacing any earlier one.
        current = this
    }

    fun setUsesEnclosure(value: () -> Boolean) {
        usesEnclosure = value
    }

    fun setOnStatus(value: (Map<String, Any?>) -> Unit) {
        onStatus = value
    }

    fun setOnFailure(value: (String) -> Unit) {
        onFailure = value
    }

    fun setOnTrackStop(value: () -> Unit) {
        onTrackStop = value
    }

    fun setOnLocation(value: (Location, Long) -> Unit) {
        onLocation = value
    }

    fun permitted(): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED

    fun locationEnabled(): Boolean = manager?.isLocationEnabled == true

    fun start(policy: GpsPolicy, promise: Promise) {
        // Both checks throw before anything changes, so a refused start leaves the session as it
        // was.
        if (!permitted()) throw IllegalStateException("Allow precise location to prepare GPS.")
        if (!locationEnabled()) throw IllegalStateException("Turn on location services to prepare GPS.")
        // Record counts as entered and any pending lease is dropped before updateGrace decides
        // again below.
        grace.enterRecord()
        grace.clear()
        if (running) {
            // Already running: the policy is updated in place and the fixes seen so far still
            // count.
            readiness.updatePolicy(policy, nowMs())
        } else {
            readiness = GpsReadiness(policy)
            reset()
            running = true
            message = null
            request()
            // Diagnostics get a way to check whether this session is still running.
            diagnostics.start { running }
            tracking.update(mountSessionId, true)
            if (backgroundEnabled) startService()
            // Removing any pending tick first keeps a single tick chain running.
            handler.removeCallbacks(tick)
            handler.postDelayed(tick, TICK_MS)
        }
        updateGrace()
        // Forced so listeners get a snapshot even when the state string has not changed.
        publish(true)
        promise.resolve(snapshot())
    }

    /**
     * Switching source while running drops the phone listener and resets readiness and rate, so
     * readiness restarts from the new source's first fix.
     */
    fun useExternal(value: Boolean) {
        if (external == value) return
        external = value
        if (!running) return
        // Fixes of the other source do not count towards readiness.
        manager?.removeUpdates(listener)
        reset()
        // request() registers again only when switching back to the phone.
        request()
        publish(true)
    }

    fun offerExternal(fix: EnclosureProtocol.Fix, measuredNanos: Long, receivedNanos: Long) {
        if (!running || !external) return
        // Ignored unless running with the enclosure selected. The fix keeps the enclosure's
        // measurement time as its monotonic time.
        val location = Location(ENCLOSURE_PROVIDER).apply {
            latitude = fix.latitude
            longitude = fix.longitude
            accuracy = fix.accuracyMeters.toFloat()
            fix.speedMps?.let { speed = it.toFloat() }
            fix.speedAccuracyMps?.let { speedAccuracyMetersPerSecond = it.toFloat() }
            fix.courseDeg?.let { bearing = it.toFloat() }
            elapsedRealtimeNanos = measuredNanos
            // Wall time is pushed back by the transit delay; measured at 5 000 000 000 ns and
            // received at 5 250 000 000 ns, the fix is dated 250 ms before now.
            time = System.currentTimeMillis() - (receivedNanos - measuredNanos) / 1_000_000L
        }
        handle(location, receivedNanos)
    }

    private fun handle(location: Location, receivedNanos: Long) {
        if (!running) return
        // Out-of-range fixes are still observed, with valid set to false, so readiness and update
        // rate both see them.
        val valid = location.latitude.isFinite() && location.latitude in -90.0..90.0 &&
            location.longitude.isFinite() && location.longitude in -180.0..180.0
        val measuredMs = location.elapsedRealtimeNanos / 1_000_000.0
        val nowMs = receivedNanos / 1_000_000.0
        // Accuracy is passed as null when the fix has none. For example, elapsedRealtimeNanos 12
        // 345 678 900 gives a measured time of 12 345.6789 ms.
        readiness.observe(measuredMs, nowMs, if (location.hasAccuracy()) location.accuracy.toDouble() else null, valid)
        updateRate.observe(measuredMs, nowMs, valid)
        // onLocation receives every fix, invalid ones included, together with its receipt time.
        onLocation(location, receivedNanos)
        publish()
    }

    fun setForeground(value: Boolean) {
        foreground = value
        updateGrace()
    }

    fun setVisible(value: Boolean) {
        recordVisible = value
        updateGrace()
        // Forced because recordVisible is part of the snapshot even when the state itself stays
        // the same.
        publish(true)
    }

    fun setRecording(value: Boolean) {
        recording = value
        updateGrace()
    }

    fun setTrackSession(enabled: Boolean, backgroundRemainingMs: Double?) {
        trackSession = enabled
        // The remaining background time reaches the service only while a track session is on; null
        // clears its lease.
        service?.setTrackWakeLease(if (enabled) backgroundRemainingMs else null)
        updateGrace()
    }

    fun setMountSession(sessionId: String?) {
        mountSessionId = sessionId
        tracking.update(sessionId, running)
    }

    fun setBackgroundEnabled(enabled: Boolean) {
        backgroundEnabled = enabled
        // start() also starts the service when background use is already enabled; disabling stops
        // it whether or not the session is running.
        if (enabled && running && service == null) startService()
        if (!enabled) stopService()
        publish(true)
    }

    fun preparation(policy: GpsPolicy?): Map<String, Any?>? {
        val now = nowMs()
        // The policy is updated even when no preparation is returned; a result comes only while
        // running and ready.
        if (policy != null) readiness.updatePolicy(policy, now)
        return if (running && readiness.isReady(now)) readiness.preparation(now) else null
    }

    fun snapshot(): Map<String, Any?> {
        // Every time-based field is computed from one reading of the clock.
        val now = nowMs()
        return mapOf(
            "state" to currentState(now),
            "message" to message,
            "source" to if (external) "enclosure" else "phone",
            "accuracyMeters" to readiness.accuracyMeters,
            "fixAgeMs" to readiness.ageMs(now),
            "qualifyingFixCount" to readiness.qualifyingFixCount,
            "qualifyingDurationMs" to readiness.durationMs(),
            "updateRateHz" to updateRate.rateHz(now),
            "policyRevision" to readiness.policy.revision,
            "recordVisible" to recordVisible,
            "recording" to recording,
            "backgroundEnabled" to backgroundEnabled,
            "backgroundActive" to hasForegroundService,
            "graceRemainingMs" to grace.remainingMs(now),
            "manuallyStopped" to grace.manuallyStopped,
        )
    }

    /** Manual stop, from Record or the notification. */
    fun stop() {
        grace.manualStop()
        turnOff("off", null)
    }

    fun stopFromNotification() {
        // A track session is told to stop first, then the GPS session stops as a manual stop.
        if (trackSession) onTrackStop()
        stop()
    }

    fun fail(message: String) {
        // Listeners get the error status before onFailure runs.
        turnOff("error", message)
        onFailure(message)
    }

    fun resetDiagnosticCapture(minimumNanos: Long) = diagnostics.resetCapture(minimumNanos)

    fun drainDiagnostics(timestamp: (Long) -> Double, minimumNanos: Long): Map<String, Any?>? =
        diagnostics.drain(timestamp, minimumNanos)

    fun gnssTrackingSnapshot(): Map<String, Any?> = tracking.snapshot()

    fun locationDiagnostics(location: Location): Map<String, Any?>? = GnssDiagnostics.location(location)

    internal fun serviceStarted(started: DriftGpsService, generation: Long) {
        // For example, enabling and then disabling background before the service starts raises the
        // generation from 1 to 2, so the service reporting generation 1 is told to stop.
        if (generation != serviceGeneration || !running || !backgroundEnabled) {
            started.stopSession()
            return
        }
        service = started
        hasForegroundService = true
        updateGrace()
        publish(true)
    }

    internal fun serviceFailed(failure: String, generation: Long) {
        // A current failure also turns background use off and shows its text as the status
        // message.
        if (generation != serviceGeneration) return
        service = null
        hasForegroundService = false
        backgroundEnabled = false
        message = failure
        publish(true)
    }

    internal fun serviceDestroyed(destroyed: DriftGpsService, generation: Long) {
        // Ignored unless the destroyed service is the current one under the current generation.
        if (service !== destroyed || generation != serviceGeneration) return
        service = null
        hasForegroundService = false
        publish(true)
    }

    private fun startService() {
        // The new generation goes into the intent so serviceStarted can tell this start from an
        // older one.
        serviceGeneration += 1
        context.startForegroundService(
            Intent(context, DriftGpsService::class.java)
                .putExtra(DriftGpsService.SESSION_ID, id)
                .putExtra(DriftGpsService.GENERATION, serviceGeneration)
        )
    }

    private fun stopService() {
        // A later start of the old generation is refused.
        serviceGeneration += 1
        val stopping = service ?: return
        // The field is cleared before stopSession, so any serviceDestroyed report it triggers
        // fails the identity check and does nothing.
        service = null
        hasForegroundService = false
        stopping.stopSession()
    }

    private fun request() {
        if (external) return
        // Updates are delivered on the main looper, the same thread as the tick and the handler
        // calls.
        manager?.requestLocationUpdates(LocationManager.GPS_PROVIDER, LOCATION_INTERVAL_MS, 0f, listener, Looper.getMainLooper())
    }

    private fun reset() {
        val now = nowMs()
        readiness.reset(now)
        updateRate.reset(now)
    }

    private fun turnOff(next: String, failure: String?) {
        // The tick is removed first so it cannot run between the steps below.
        handler.removeCallbacks(tick)
        // Updates are removed only if running, so a second turnOff skips it.
        if (running) manager?.removeUpdates(listener)
        running = false
        state = next
        // A null failure clears any earlier message.
        message = failure
        diagnostics.stop()
        tracking.update(mountSessionId, false)
        grace.clear()
        stopService()
        // Forced so listeners always see the final state.
        publish(true)
    }

    /** Away from Record, and not recording or in a track session, GPS runs out its grace period. */
    private fun updateGrace() {
        // Away means Record is hidden or the app is in the background; for example, Record visible
        // but the app backgrounded starts a lease when idle.
        val away = !recordVisible || !foreground
        // Not running, away and idle leaves the lease untouched.
        if (running && away && !recording && !trackSession) {
            grace.leave(nowMs(), readiness.policy.gracePeriodMs)
        } else if (!away || recording || trackSession) {
            grace.clear()
        }
        // The notification shows whether a grace deadline is set.
        service?.updateNotification(recording, grace.deadlineMs != null, trackSession)
    }

    private fun currentState(now: Double): String = if (running) readiness.state(now) else state

    private fun publish(force: Boolean = false) {
        val next = currentState(nowMs())
        // Only the state string is compared; other snapshot fields changing alone do not trigger
        // an unforced publish.
        if (!force && next == published) return
        published = next
        onStatus(snapshot())
    }

    /**
     * Milliseconds as a Double from the monotonic clock, keeping sub-millisecond fractions and
     * ignoring wall-clock changes.
     */
    private fun nowMs() = SystemClock.elapsedRealtimeNanos() / 1_000_000.0
}
