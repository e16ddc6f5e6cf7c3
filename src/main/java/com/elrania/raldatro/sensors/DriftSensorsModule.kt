/*
 * Runs an Expo native module that calibrates a mount, records motion and location observations and
 * hands them to JavaScript in batches. A mount session, backed by either the phone's sensors or a
 * connected enclosure, reports observations through a callback. Before a run starts they collect
 * in calibrationEvents; during a run they collect in events. A 100 ms main-thread loop, batchTick,
 * checks location access, the track lease, foreground state and a location watchdog, then flushes
 * the buffers as onCalibrationBatch and onBatch events. The expected order is GPS warmup,
 * startCalibrationAsync, then startCalibratedAsync or startConfiguredAsync, and finally stopAsync.
 * invalidateMount ends the mount session and any active run, while failCapture ends only the run
 * unless told to drop the mount as well.
 */
package com.elrania.raldatro.sensors

import android.app.NotificationManager
import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.AudioManager
import android.media.ToneGenerator
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Fields are plain and unsynchronized; the functions that mutate them run on Queues.MAIN or hop to
 * the main looper through onMain.
 */
class DriftSensorsModule : Module() {
  companion object {
    // Queue size while the app is in the foreground.
    private const val MAX_QUEUED_EVENTS = 512
    // Delivery cadence of the batch loop.
    private const val BATCH_INTERVAL_MS = 100L
  }

  /**
   * Bound to the main looper; it schedules batchTick, backs onMain, and is passed to the phone
   * mount session and the enclosure connection.
   */
  private val handler = Handler(Looper.getMainLooper())
  /**
   * Run observations not yet delivered. While it is non-empty, new calibrations, run starts and
   * policy changes are refused until stopAsync drains it.
   */
  private val events = mutableListOf<Map<String, Any?>>()
  /**
   * Read when a mount session is created; restartCalibration refuses to continue a session whose
   * policy no longer equals this one.
   */
  private var motionPolicy = MotionCapturePolicy()
  /**
   * Compared by identity in the observation callback, so rows from a replaced session are dropped.
   */
  private var mountSession: MotionSourceSession? = null
  private var gpsSession: DriftGpsSession? = null
  private var toneGenerator: ToneGenerator? = null

  /**
   * True from a successful startCalibrated until stopCapture.
   */
  private var active = false
  /**
   * Set while stopCapture flushes incomplete samples, so a nested stopCapture reached from that
   * flush skips a second flush.
   */
  private var drainingCapture = false
  /**
   * Epoch milliseconds of the stop instant, returned by stopAsync; reset to null when a run
   * starts.
   */
  private var captureStoppedAtMs: Double? = null
  /**
   * Set together with epochAtStartMs in startCalibrated; timestamp() maps elapsed time through
   * this pair.
   */
  private var elapsedAtStartNanos = 0L
  private var epochAtStartMs = 0.0
  /**
   * Receipt time of the last accepted location, fed to the watchdog. It is reset to the session
   * origin or the run start, so silence is measured from there.
   */
  private var lastLocationNanos = 0L
  /**
   * Provider time of the last accepted location; readings at or before it count as repeats. It is
   * zeroed for every new mount session.
   */
  private var lastMountLocationMeasurementNanos = 0L
  // Null until the first activity lifecycle callback.
  private var foreground: Boolean? = null
  /**
   * Pre-run rows waiting for onCalibrationBatch or for resumeCalibrationAsync, which returns them
   * directly.
   */
  private val calibrationEvents = mutableListOf<SequencedObservation>()
  private val locationPreview = LiveLocationPreview()

  /**
   * Assigns sequence numbers through append and keeps recent rows for restartCalibration; a fresh
   * one is created by each startCalibration.
   */
  private var prebuffer = PreparationPrebuffer()
  /**
   * Sequence numbers that run parallel to events; drain clears both together.
   */
  private val recordingSequences = mutableListOf<Long>()
  private var enclosureConnection: EnclosureConnection? = null
  /**
   * Forwards activity foreground changes to the connection, along with whether background
   * continuation is currently allowed.
   */
  private val enclosureActivity = EnclosureActivityLifecycle { foreground ->
    enclosureConnection?.setForeground(foreground, canContinueInBackground())
  }
  /**
   * start pins the run's device and finish releases it. While recording, the connection callback
   * neither switches the GPS source nor invalidates the mount.
   */
  private val measurementRouting = MeasurementRouting<EnclosureDevice>()
  private var trackSessionEnabled = false
  private var diagnosticsCapture = false
  private var runDiagnosticsShed = false

  /**
   * Example: capture on, run active and diagnostics shed gives false. Capture on with no active
   * run gives true.
   */
  private fun rawDiagnostics() = diagnosticsCapture && (!active || !runDiagnosticsShed)

  /**
   * Creates the connection lazily and caches it. The lambda runs on every connection change;
   * outside a run it switches GPS between external and phone location and drops a mount calibrated
   * against a different device.
   */
  private fun enclosure(): EnclosureConnection = enclosureConnection ?: EnclosureConnection(context(), handler) {
    val device = enclosureConnection?.device
    measurementRouting.connected(device)
    if (!measurementRouting.recording) gpsSession?.useExternal(device?.gnss == true)
    // A different device cannot reuse the current mount calibration.
    if (!measurementRouting.recording) {
      // This is null for a phone session, so a phone session with no connected device compares
      // null to null and is kept.
      val currentDevice = (mountSession as? EnclosureMotionSession)?.device
      if (currentDevice?.deviceId != device?.deviceId) {
        invalidateMount("Measurement device changed. Prepare its mounting position.", true)
        sendEvent("onDeviceState", deviceState())
        return@EnclosureConnection
      }
    }
    if (!measurementRouting.recording && mountSession != null &&
      (mountSession is EnclosureMotionSession) != (device != null)
    ) {
      invalidateMount("Measurement device changed. Prepare its mounting position.", true)
    }
    // Every connection change broadcasts the merged state; the device-change branch above sends it
    // before returning.
    sendEvent("onDeviceState", deviceState())
  }.also {
    enclosureConnection = it
    // If the current activity is not a LifecycleOwner, nothing is observed, and the connection
    // gets the last reported foreground state, with the unknown null state treated as foreground.
    enclosureActivity.observe(appContext.currentActivity as? LifecycleOwner)
    if (!enclosureActivity.observing) it.setForeground(foreground != false, canContinueInBackground())
    // External locations are forwarded only when the effective device provides GNSS and this
    // connection's device is that same device.
    it.fixListeners.add { fix, received, speedReceived ->
      if (effectiveDevice()?.gnss != true || it.device?.deviceId != effectiveDevice()?.deviceId) return@add
      gps().offerExternal(fix, received, speedReceived)
    }
  }

  private fun effectiveDevice(): EnclosureDevice? = measurementRouting.source

  /**
   * Example: a null device gives kind "phone", sourceId "phone" and frameVersion
   * "right-top-out-v1".
   */
  private fun source(device: EnclosureDevice?) = mapOf(
    "kind" to if (device == null) "phone" else "bluetooth",
    "sourceId" to (device?.deviceId ?: "phone"),
    "frameVersion" to (device?.frameVersion ?: "right-top-out-v1"),
  )

  /**
   * The location source falls back to the phone when the device lacks GNSS. Only the "device"
   * entry can be null, and filterValues removes it.
   */
  private fun sources(): Map<String, Any?> {
    val device = effectiveDevice()
    return mapOf(
      "motion" to source(device),
      "location" to source(device?.takeIf { it.gnss }),
      "device" to device?.map(),
    ).filterValues { it != null }
  }

  /**
   * Supplies a disconnected default before any connection exists. The appended measurementSources
   * entry reflects the current effective device.
   */
  private fun deviceState() = (enclosureConnection?.snapshot() ?: mapOf(
    "state" to "disconnected",
    "device" to null,
    "devices" to emptyList<Map<String, Any?>>(),
    "scanning" to false,
    "autoReconnect" to true,
    "error" to null,
  )) + mapOf("measurementSources" to sources())

  override fun definition() = ModuleDefinition {
    Name("DriftSensors")
    Events(
      "onBatch",
      "onError",
      "onGpsStatus",
      "onCalibrationBatch",
      "onCalibrationError",
      "onDeviceState",
    )

    Function("supportsEnclosures") { true }
    Function("getMeasurementSources") { sources() }
    AsyncFunction("getDeviceStateAsync") { deviceState() }.runOnQueue(Queues.MAIN)
    // Binding a vehicle is refused during a run; otherwise this also creates the connection if it
    // does not exist yet.
    AsyncFunction("setDeviceContextAsync") { vehicle: String ->
      if (active) throw IllegalStateException("Finish the recording before changing cars.")
      enclosure().bind(vehicle)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("scanDevicesAsync") { enclosure().scan() }.runOnQueue(Queues.MAIN)
    AsyncFunction("stopDeviceScanAsync") { enclosure().stopScan() }.runOnQueue(Queues.MAIN)
    AsyncFunction("connectDeviceAsync") { address: String ->
      // A running recording keeps the enclosure it started with.
      if (active && effectiveDevice() != null && enclosure().snapshot()["address"] != address) {
        throw IllegalStateException("Finish the recording before connecting a different enclosure.")
      }
      enclosure().connect(address)
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("disconnectDeviceAsync") {
      enclosure().disconnect()
    }.runOnQueue(Queues.MAIN)
    Function("supportsSessionMount") { true }
    AsyncFunction("getLiveLocationAsync") {
      locationPreview.snapshot(
        SystemClock.elapsedRealtimeNanos(),
        activityIsForeground() && gps().recordVisible,
      )
    }.runOnQueue(Queues.MAIN)
    Function("supportsGyroTiming") { true }
    Function("supportsRawImu") { true }
    Function("supportsContinuousImuFallback") { true }
    Function("supportsNativeDiagnostics") { true }
    Function("supportsDiagnosticsCapture") { true }
    // Applies at once to the current session. During a run whose diagnostics were shed,
    // rawDiagnostics() keeps returning false.
    AsyncFunction("setDiagnosticsCaptureAsync") { capture: Boolean ->
      diagnosticsCapture = capture
      mountSession?.setRawDiagnostics(rawDiagnostics())
    }.runOnQueue(Queues.MAIN)
    // Drops the raw diagnostics for the rest of the run; reports whether they were on.
    AsyncFunction("shedRunDiagnosticsAsync") {
      // Only the first call in a run can return true; runDiagnosticsShed is reset when a run
      // starts and when it stops.
      if (!active || runDiagnosticsShed) {
        false
      } else {
        val shed = rawDiagnostics()
        runDiagnosticsShed = true
        mountSession?.setRawDiagnostics(false)
        shed
      }
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("configureMotionAsync") { policy: Map<String, Any?> ->
      if (active || events.isNotEmpty()) throw IllegalStateException("Sensor settings take effect at the next calibration.")
      // Invalid policy maps throw out of from, and the promise is rejected.
      motionPolicy = MotionCapturePolicy.from(policy)
    }.runOnQueue(Queues.MAIN)
    Function("supportsTrackSessionContinuity") { true }
    Function("getLocationRequestIntervalMs") { 100 }

    AsyncFunction("getReadiness") { readiness() }.runOnQueue(Queues.MAIN)

    AsyncFunction("getDeviceModelAsync") {
      null
    }

    AsyncFunction("startWarmupAsync") { policy: Map<String, Any?>, promise: Promise ->
      try {
        // The promise is handed to gps().start to settle; only synchronous failures are rejected
        // here with ERR_GPS_START.
        if (!activityIsForeground()) throw IllegalStateException("Open Raldatro before preparing GPS.")
        gps().start(GpsPolicy.from(policy), promise)
      } catch (exception: Exception) {
        promise.reject("ERR_GPS_START", exception.message ?: "GPS preparation could not start.", exception)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("setRecordVisibleAsync") { visible: Boolean ->
      gps().setVisible(visible)
    }.runOnQueue(Queues.MAIN)

    // Turning continuation off while in the background ends the mount session and any run, because
    // nothing may keep capturing unseen.
    AsyncFunction("setBackgroundGpsEnabledAsync") { enabled: Boolean ->
      if (enabled && !activityIsForeground()) throw IllegalStateException("Open Raldatro to enable GPS continuation.")
      if (enabled) {
        val notifications = context().getSystemService(NotificationManager::class.java)
        // A muted channel cannot show the Stop control.
        if (!notifications.areNotificationsEnabled() ||
          notifications.getNotificationChannel("raldatro-gps")?.importance == NotificationManager.IMPORTANCE_NONE
        ) {
          throw IllegalStateException(
            "Allow notifications so GPS continuation has a visible Stop control."
          )
        }
      }
      gps().setBackgroundEnabled(enabled)
      if (!enabled && !activityIsForeground()) {
        invalidateMount("GPS continuation was turned off.", true)
        failCapture("GPS continuation was turned off.", false)
      }
      // Recomputes continuation for the enclosure and the GPS session after the flag change.
      updateTrackOwnership()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("getGpsStatus") {
      gps().snapshot()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("stopWarmupAsync") {
      gps().stop()
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("startCalibrationAsync") { promise: Promise ->
      startCalibration(promise)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("restartCalibrationAsync") { sessionId: String, promise: Promise ->
      restartCalibration(sessionId, promise)
    }.runOnQueue(Queues.MAIN)
    // Returns the buffered rows in the response instead of sending events. It drains the run queue
    // during a run and the calibration rows otherwise.
    AsyncFunction("resumeCalibrationAsync") { sessionId: String ->
      if (!activityIsForeground()) {
        throw IllegalStateException("Open Raldatro before resuming a track session.")
      }
      val session = mountSession
      if (session == null || session.id != sessionId) {
        throw IllegalStateException("The mounting sensor session ended. Align the heading again.")
      }
      if (trackSessionEnabled && !trackLease.valid(nowMs())) {
        throw IllegalStateException("The track session expired. Align the heading again.")
      }
      val response = (if (active) {
        captureBatch(session)
      } else {
        calibrationBatch(session, calibrationEvents.toList()).also { calibrationEvents.clear() }
      }).toMutableMap()
      response["sessionId"] = session.id
      response["recording"] = active
      // Clearing both flags lets queueLimit and flushMountBatches return to normal foreground
      // behaviour.
      backgroundDeliveryPending = false
      backgroundBuffered = false
      response
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("setTrackSessionEnabledAsync") { enabled: Boolean ->
      if (enabled && !activityIsForeground()) {
        throw IllegalStateException("Open Raldatro to enable a track session.")
      }
      if (enabled) {
        // The track session needs a visible notification for its Stop control.
        val notifications = context().getSystemService(NotificationManager::class.java)
        if (!notifications.areNotificationsEnabled() ||
          notifications.getNotificationChannel("raldatro-gps")?.importance == NotificationManager.IMPORTANCE_NONE
        ) {
          throw IllegalStateException(
            "Allow Raldatro notifications to show the track session's Stop control."
          )
        }
      }
      val wasEnabled = trackSessionEnabled
      if (enabled && wasEnabled && mountSession != null && !trackLease.valid(nowMs())) {
        // An expired lease ends the current mount session.
        invalidateMount("The track session expired. Align the heading again.", true)
      }
      trackSessionEnabled = enabled
      // The lease is armed only on an off-to-on change while a session exists; startCalibration
      // arms it for new sessions.
      if (enabled && !wasEnabled && mountSession != null) trackLease.arm(nowMs())
      if (!enabled) {
        trackLease.clear()
        // Turning continuity off while backgrounded ends the mount session, since nothing else
        // would keep it alive.
        if (!activityIsForeground()) {
          invalidateMount("Track session continuity was turned off.", true)
        }
      }
      updateTrackOwnership()
    }.runOnQueue(Queues.MAIN)
    AsyncFunction("playCalibrationCueAsync") { cue: String ->
      playCue(cue)
    }.runOnQueue(Queues.MAIN)
    // A stale session id is a silent no-op.
    AsyncFunction("finishCalibrationAsync") { sessionId: String ->
      if (mountSession?.id == sessionId) updateTrackOwnership()
    }.runOnQueue(Queues.MAIN)

    // Ends the session without an onCalibrationError event; an active run still fails through
    // invalidateMount.
    AsyncFunction("stopCalibrationAsync") {
      invalidateMount("Mount calibration was stopped.", false)
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("startCalibratedAsync") { sessionId: String, promise: Promise ->
      startCalibrated(sessionId, promise)
    }.runOnQueue(Queues.MAIN)

    // stopCapture flushes incomplete samples into events first, so the drained batch includes
    // them.
    AsyncFunction("stopAsync") {
      stopCapture()
      val response = captureBatch(mountSession) + mapOf("stoppedAtMs" to captureStoppedAtMs)
      // Posted so that leftover calibration rows go out after this response; active is already
      // false, so no onBatch is sent.
      handler.post { flushMountBatches() }
      response
    }.runOnQueue(Queues.MAIN)

    // This function has no queue setting, so onMain moves the start onto the main looper.
    AsyncFunction("startConfiguredAsync") { sessionId: String, policy: Map<String, Any?>, promise: Promise ->
      onMain {
        startCalibrated(sessionId, promise, GpsPolicy.from(policy))
      }
    }

    OnActivityEntersForeground {
      onMain {
        foreground = true
        gpsSession?.setForeground(true)
        // Lease enter and leave are called with the same elapsed clock that valid() uses.
        trackLease.enter(nowMs())
        updateTrackOwnership()
        // Delivers rows held while in the background, unless a background delivery is still
        // pending.
        flushMountBatches()
      }
    }
    OnActivityEntersBackground {
      onMain {
        foreground = false
        gpsSession?.setForeground(false)
        trackLease.leave(nowMs())
        updateTrackOwnership()
      }
    }
    // Destroy marks the app as background for GPS but leaves the lease untouched.
    OnActivityDestroys {
      onMain {
        foreground = false
        gpsSession?.setForeground(false)
      }
    }
    OnDestroy {
      onMain {
        // The tick is stopped first, so it cannot run against a half-torn-down module.
        handler.removeCallbacks(batchTick)
        toneGenerator?.release()
        toneGenerator = null
        invalidateMount("DriftSensors was unloaded.", false)
        gpsSession?.stop()
        enclosureActivity.clear()
        enclosureConnection?.destroy()
      }
    }
  }

  private fun onMain(action: () -> Unit) {
    // Runs inline on the main thread and posts otherwise, so the caller may return before the
    // action runs.
    if (Looper.myLooper() == Looper.getMainLooper()) action() else handler.post { action() }
  }

  private fun context(): Context = appContext.reactContext
    ?: throw IllegalStateException("The application context is unavailable.")

  /**
   * Example: a resumed LifecycleOwner activity with foreground null returns true. The same
   * activity while paused returns false.
   */
  private fun activityIsForeground(): Boolean {
    val activity = appContext.currentActivity ?: return false
    // A reported background state always wins; otherwise the activity's
    // lifecycle decides, falling back to the last reported state.
    if (activity.isFinishing || activity.isDestroyed || foreground == false) return false
    val lifecycle = (activity as? LifecycleOwner)?.lifecycle ?: return foreground == true
    return lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
  }

  /**
   * An unknown cue throws before the foreground check, so bad names fail even in the background.
   */
  private fun playCue(cue: String) {
    val tone = when (cue) {
      "ready" -> ToneGenerator.TONE_PROP_ACK
      "move" -> ToneGenerator.TONE_PROP_PROMPT
      "attention" -> ToneGenerator.TONE_PROP_NACK
      "recording" -> ToneGenerator.TONE_PROP_BEEP2
      else -> throw IllegalArgumentException("Unknown calibration cue.")
    }
    val now = SystemClock.elapsedRealtimeNanos()
    if (!activityIsForeground()) return
    // Non-recording cues closer than one second to the previous played cue are skipped. The
    // "recording" cue is never throttled and cuts off any tone still playing.
    if (cue != "recording" && lastCueNanos != Long.MIN_VALUE &&
      now - lastCueNanos < 1_000_000_000L
    ) return
    lastCueNanos = now
    // Created once at volume 65 on the notification stream and reused; it is released in
    // OnDestroy.
    val generator = toneGenerator ?: ToneGenerator(
      AudioManager.STREAM_NOTIFICATION,
      65,
    ).also { toneGenerator = it }
    if (cue == "recording") generator.stopTone()
    generator.startTone(tone, 150)
  }

  /**
   * Long.MIN_VALUE means no cue has played yet, so the first cue is never throttled.
   */
  private var lastCueNanos = Long.MIN_VALUE

  /**
   * Creates the GPS session lazily and wires its callbacks once. Any caller, including
   * readiness(), can trigger this creation.
   */
  private fun gps(): DriftGpsSession {
    gpsSession?.let { return it }
    val context = context().applicationContext
    val session = DriftGpsSession(context)
    gpsSession = session
    session.useExternal(effectiveDevice()?.gnss == true)
    session.setUsesEnclosure { effectiveDevice() != null }
    session.setForeground(activityIsForeground())
    session.setOnStatus { status ->
      enclosureConnection?.setLocationActive(session.external && status["state"] !in listOf("off", "error"))
      if (status["state"] == "off" || status["state"] == "error") locationPreview.clear()
      sendEvent("onGpsStatus", status)
    }
    session.setOnFailure { message ->
      if (trackSessionEnabled && mountSession != null) {
        invalidateMount(message, true)
      } else failCapture(message, true)
    }
    session.setOnTrackStop {
      trackSessionEnabled = false
      invalidateMount("The track session was stopped from its notification.", true)
      failCapture("The track session was stopped from its notification.", false)
    }
    session.setOnLocation { location, receivedNanos ->
      // Only fixes from the currently selected location source are used.
      val isEnclosure = location.provider == "raldatro-enclosure"
      if (isEnclosure != (effectiveDevice()?.gnss == true)) return@setOnLocation
      // Elapsed nanoseconds become milliseconds here, for example 5_250_000_000 ns becomes 5250.0.
      enclosureConnection?.offerRestFix(
        location.elapsedRealtimeNanos / 1_000_000.0,
        receivedNanos / 1_000_000.0,
        if (location.hasSpeed()) location.speed.toDouble() else null,
        if (location.hasSpeedAccuracy()) location.speedAccuracyMetersPerSecond.toDouble() else null,
        if (location.hasAccuracy()) location.accuracy.toDouble() else null,
        location.latitude,
        location.longitude,
      )
      locationPreview.offer(
        LiveLocationPreview.Fix(
          location.latitude,
          location.longitude,
          if (location.hasAccuracy()) location.accuracy.toDouble() else null,
          if (location.hasSpeed()) location.speed.toDouble() else null,
          if (location.hasBearing()) location.bearing.toDouble() else null,
          location.elapsedRealtimeNanos,
          if (active && location.elapsedRealtimeNanos >= elapsedAtStartNanos) epochAtStartMs else null,
        ),
      )
      val mounting = mountSession
      // Example: with a run started at 10 s elapsed, a reading measured at 9.9 s is dropped and
      // counted in droppedLocationCount.
      val startedElapsedNanos = if (active) elapsedAtStartNanos else mounting?.originNanos
      // Fixes measured before the session start, or repeated measurements,
      // are counted as dropped instead of being recorded again.
      if (mounting == null || startedElapsedNanos == null ||
        location.elapsedRealtimeNanos < startedElapsedNanos ||
        location.elapsedRealtimeNanos <= lastMountLocationMeasurementNanos
        ) {
        if (mounting != null) droppedLocationCount++
        return@setOnLocation
      }
      // Both markers are advanced only for accepted readings.
      lastMountLocationMeasurementNanos = location.elapsedRealtimeNanos
      lastLocationNanos = receivedNanos
      val observation = mapOf(
          "type" to "location",
          // The receipt time orders the event; the provider time is the measurement timestamp.
          "timestampMs" to mounting.timestamp(receivedNanos),
          "latitude" to location.latitude,
          "longitude" to location.longitude,
          "speedMps" to location.speed.takeIf { location.hasSpeed() && it.isFinite() && it >= 0f }?.toDouble(),
          "accuracyMeters" to location.accuracy.takeIf { location.hasAccuracy() && it.isFinite() && it >= 0f }?.toDouble(),
      ) + mapOf(
          "source" to source(effectiveDevice()?.takeIf { it.gnss }),
          "measurementTimestampMs" to mounting.timestamp(location.elapsedRealtimeNanos),
          "courseDeg" to location.bearing.takeIf { location.hasBearing() && it.isFinite() }?.toDouble(),
          "courseAccuracyDeg" to location.bearingAccuracyDegrees.takeIf {
              location.hasBearingAccuracy() && it.isFinite() && it >= 0f
          }?.toDouble(),
          "speedAccuracyMps" to location.speedAccuracyMetersPerSecond.takeIf {
              location.hasSpeedAccuracy() && it.isFinite() && it >= 0f
          }?.toDouble(),
      ).let { event ->
          session.locationDiagnostics(location)?.let { event + mapOf("locationDiagnostics" to it) } ?: event
        }
      // Rows go to the run queue during a run and to the calibration buffer otherwise.
      if (active) enqueue(observation) else enqueueCalibration(observation)
    }
    return session
  }

  /**
   * A connected enclosure counts as mount-capable without phone sensors; rawImuMount checks the
   * phone against the "raldatro" estimator policy.
   */
  private fun readiness(): Map<String, Boolean> {
    val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
    return mapOf(
      "accelerometer" to (manager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null),
      "gyroscope" to (manager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null),
      "calibratedMount" to (effectiveDevice() != null || MountMotionSession.supported(manager, motionPolicy)),
      "rawImuMount" to (effectiveDevice() != null || MountMotionSession.supported(
        manager,
        MotionCapturePolicy(estimator = "raldatro"),
      )),
      "sessionMount" to true,
      "trackSessionContinuity" to true,
      "locationEnabled" to gps().locationEnabled(),
      "permissionGranted" to gps().permitted(),
    )
  }

  private fun startCalibration(promise: Promise) {
    // Undelivered run events block calibration, so stopAsync has to drain them first.
    if (active || events.isNotEmpty()) {
      promise.reject("ERR_CAPTURE_ACTIVE", "Save the previous recording before calibrating.", null)
      return
    }
    try {
      if (!activityIsForeground() || !gps().recordVisible) {
        throw IllegalStateException("Open Record before calibrating the mount.")
      }
      // Calibration needs both the motion sensors and precise location.
      if (readiness()["calibratedMount"] != true || !gps().permitted() || !gps().locationEnabled()) {
        throw IllegalStateException(
          "Mount calibration requires the configured motion sensors and precise location."
        )
      }
      if (gps().snapshot()["state"] in listOf("off", "error")) {
        throw IllegalStateException(
          "Prepare GPS before calibrating."
        )
      }
      // Any previous session is torn down silently before the new one exists.
      invalidateMount("Mount calibration restarted.", false)
      val manager = context().getSystemService(Context.SENSOR_SERVICE) as SensorManager
      // The callback captures mounting before it is assigned; the identity check below keeps early
      // or stale calls harmless.
      lateinit var mounting: MotionSourceSession
      val onObservation: (Map<String, Any?>, Long) -> Unit = { motion, received ->
        // Callbacks from a replaced session are ignored.
        if (mountSession === mounting) {
          if (active) {
            // Rows received before the run start are delivered as calibration rows.
            if (received >= elapsedAtStartNanos) {
              enqueue(withGnssDiagnostics(motion, mounting, elapsedAtStartNanos))
            } else {
              sendEvent("onCalibrationBatch", calibrationBatch(mounting, listOf(prebuffer.append(motion))))
            }
          } else enqueueCalibration(withGnssDiagnostics(motion, mounting, mounting.originNanos))
        }
      }
      val connectedEnclosure = effectiveDevice()
      mounting = if (connectedEnclosure == null) {
        MountMotionSession(
          context(),
          manager,
          handler,
          motionPolicy,
          diagnosticsCapture,
          onObservation,
        )
      } else {
        EnclosureMotionSession(
          context(),
          enclosure(),
          connectedEnclosure,
          motionPolicy,
          onObservation,
        )
      }
      // The session is stored before start(), so its first callbacks pass the identity check.
      mountSession = mounting
      prebuffer = PreparationPrebuffer()
      droppedLocationCount = 0
      backgroundBuffered = false
      backgroundDeliveryPending = false
      if (trackSessionEnabled) trackLease.arm(nowMs())
      // Watchdog silence is measured from the session origin.
      lastLocationNanos = mounting.originNanos
      lastMountLocationMeasurementNanos = 0L
      mounting.start()
      updateTrackOwnership()
      // Any pending tick is removed before the next is posted, so ticks do not stack.
      handler.removeCallbacks(batchTick)
      handler.postDelayed(batchTick, BATCH_INTERVAL_MS)
      promise.resolve(
        mapOf(
          "measurementSources" to sources(),
          "sessionId" to mounting.id,
          "startedAtMs" to mounting.epochMs,
          "sessionStartedAtMs" to mounting.epochMs,
          "nativeMetadata" to nativeMetadata(mounting, emptyList()),
        )
      )
    } catch (exception: Exception) {
      // Tears down a partly built session; no event is sent because the promise carries the error.
      invalidateMount("Mount calibration could not start.", false)
      promise.reject("ERR_CALIBRATION_START", exception.message, exception)
    }
  }

  // Prepares again within the same mount session; only the prebuffered suffix is returned.
  private fun restartCalibration(sessionId: String, promise: Promise) {
    try {
      if (active || events.isNotEmpty()) {
        throw IllegalStateException("Save the previous recording before preparing again.")
      }
      if (!activityIsForeground() || !gps().recordVisible) {
        throw IllegalStateException("Open Record before preparing again.")
      }
      val session = mountSession
      if (session == null || session.id != sessionId) {
        throw IllegalStateException("The mounting sensor session ended. Start a new alignment.")
      }
      if (session.policy != motionPolicy) {
        throw IllegalStateException("Sensor settings changed. Start a new calibration session.")
      }
      if (!MountMotionPolicy.freshMotion(
          session.hasMotion,
          SystemClock.elapsedRealtimeNanos(),
          session.lastMotionNanos,
        )
      ) {
        // A motion-not-ready result rejects with its own code and keeps the session, so the caller
        // can retry.
        promise.reject("ERR_MOTION_NOT_READY", motionWaitMessage(session), null)
        return
      }
      if (trackSessionEnabled && !trackLease.valid(nowMs())) {
        throw IllegalStateException("The track session expired. Start a new alignment.")
      }
      // The snapshot is cut at the current session time. startedAtMs below uses its first row's
      // timestamp, or now when the snapshot is empty.
      val pending = prebuffer.snapshot(session.timestamp(SystemClock.elapsedRealtimeNanos()))
      updateTrackOwnership()
      // Undelivered calibration rows are discarded; the response carries the prebuffer snapshot
      // instead.
      calibrationEvents.clear()
      backgroundDeliveryPending = false
      promise.resolve(
        mapOf(
          "measurementSources" to sources(),
          "sessionId" to session.id,
          "startedAtMs" to (pending.firstOrNull()?.observation?.get("timestampMs")
            ?: session.timestamp(SystemClock.elapsedRealtimeNanos())),
          "sessionStartedAtMs" to session.epochMs,
          "prebuffer" to pending.map { it.observation },
          "nativeMetadata" to nativeMetadata(session, pending.map { it.sequence }),
        )
      )
    } catch (exception: Exception) {
      promise.reject("ERR_CALIBRATION_RESTART", exception.message, exception)
    }
  }

  private fun motionWaitMessage(mounting: MotionSourceSession): String {
    if (mounting is EnclosureMotionSession) {
      // For an enclosure, the connection's preparation message is shown when it has one.
      return enclosure().preparation()["message"] as? String ?: "Waiting for fresh enclosure motion readings"
    }
    return "Waiting for fresh phone motion readings"
  }

  private fun startCalibrated(
    sessionId: String,
    promise: Promise,
    gpsPolicy: GpsPolicy? = null,
  ) {
    try {
      if (active || events.isNotEmpty()) {
        throw IllegalStateException("Save the previous recording before starting another.")
      }
      val session = mountSession
      if (session == null || session.id != sessionId) {
        throw IllegalStateException("The mounting sensor session ended. Align the heading again.")
      }
      // gps().foreground must agree as well, not only the activity state.
      if (!activityIsForeground() || !gps().recordVisible || !gps().foreground) {
        throw IllegalStateException("Open Record before starting.")
      }
      if (backgroundDeliveryPending) {
        // Rows buffered in the background must be delivered before a run starts.
        throw IllegalStateException("Wait for the track session's buffered heading checks before starting.")
      }
      val requestedAtNanos = SystemClock.elapsedRealtimeNanos()
      if (!MountMotionPolicy.freshMotion(
          session.hasMotion,
          requestedAtNanos,
          session.lastMotionNanos,
        )
      ) {
        promise.reject("ERR_MOTION_NOT_READY", motionWaitMessage(session), null)
        return
      }
      // A null preparation means GPS is not fresh or accurate enough; the run does not start and
      // the session is kept.
      val status = gps().preparation(gpsPolicy)
      if (status == null) {
        promise.reject("ERR_GPS_NOT_READY", "Wait for fresh, accurate GPS before starting the run.", null)
        return
      }
      // The request time becomes the run's monotonic origin.
      session.flushIncomplete(requestedAtNanos)
      elapsedAtStartNanos = requestedAtNanos
      epochAtStartMs = session.timestamp(requestedAtNanos)
      lastLocationNanos = requestedAtNanos
      session.resetDiagnosticCapture(requestedAtNanos)
      gps().resetDiagnosticCapture(requestedAtNanos)
      // Pending rows are sent before active is set, so they are labelled as calibration and not as
      // run data.
      if (calibrationEvents.isNotEmpty()) {
        val pendingCalibration = calibrationEvents.toList()
        calibrationEvents.clear()
        sendEvent("onCalibrationBatch", calibrationBatch(session, pendingCalibration))
      }
      runDiagnosticsShed = false
      // The run's device is pinned; it is null for a phone session.
      measurementRouting.start((session as? EnclosureMotionSession)?.device)
      active = true
      captureStoppedAtMs = null
      gps().setRecording(true)
      promise.resolve(
        mapOf(
          "measurementSources" to sources(),
          "sessionId" to session.id,
          "startedAtMs" to epochAtStartMs,
          "gpsPreparation" to status,
        )
      )
    } catch (exception: Exception) {
      promise.reject("ERR_CALIBRATED_CAPTURE_START", exception.message, exception)
    }
  }

  private fun withGnssDiagnostics(
    motion: Map<String, Any?>,
    session: MotionSourceSession,
    minimumNanos: Long,
  ): Map<String, Any?> {
    // When there are no GNSS diagnostics newer than minimumNanos, the motion row is returned
    // unchanged.
    val gnss = gps().drainDiagnostics({ session.timestamp(it) }, minimumNanos) ?: return motion
    // Merge order: "version" is written first, then the motion keys, then "gnss". A motion
    // "version" key therefore overrides it, and "gnss" always wins.
    val diagnostics = mutableMapOf<String, Any?>("version" to "android-capture-v1")
    // String-keyed motion diagnostics are carried over.
    (motion["nativeDiagnostics"] as? Map<*, *>)?.forEach { (key, value) ->
      if (key is String) diagnostics[key] = value
    }
    diagnostics["gnss"] = gnss
    return motion + mapOf("nativeDiagnostics" to diagnostics)
  }

  private fun enqueueCalibration(event: Map<String, Any?>) {
    // Ignored when there is no session or a run is active.
    if (mountSession != null && !active) {
      // A full calibration buffer ends the mount session.
      if (calibrationEvents.size >= queueLimit()) {
        invalidateMount("Mount calibration ended because its observation buffer filled.", true)
        return
      }
      calibrationEvents.add(prebuffer.append(event))
      // Marks the batch metadata as having been buffered while backgrounded; flushMountBatches
      // clears the mark.
      if (foreground == false) {
        backgroundBuffered = true
      }
    }
  }

  /**
   * Ends the current mount session, its lease and its pending calibration rows.
   */
  private fun invalidateMount(message: String, notify: Boolean = true) {
    gpsSession?.setMountSession(null)
    val session = mountSession ?: return
    val metadata = nativeMetadata(session, emptyList())
    mountSession = null
    session.stop()
    trackLease.clear()
    updateTrackOwnership()
    calibrationEvents.clear()
    backgroundDeliveryPending = false
    handler.removeCallbacks(batchTick)
    if (active) failCapture(message, false)
    if (notify) sendEvent("onCalibrationError", mapOf(
      "sessionId" to session.id,
      "message" to message,
      "nativeMetadata" to metadata,
    ))
  }

  private val batchTick = object : Runnable {
    override fun run() {
      // The chain stops for good here; restarting it needs startCalibration or stopCapture with a
      // live session.
      if (!active && mountSession == null) return
      try {
        // Losing location permission or services during a run goes through gps().fail, which calls
        // this module's failure callback.
        if (active && (!gps().permitted() || !gps().locationEnabled())) {
          gps().fail("Recording stopped because precise location became unavailable.")
          return
        }
        val now = SystemClock.elapsedRealtimeNanos()
        val session = mountSession ?: return
        if (trackSessionEnabled && !trackLease.valid(nowMs())) {
          invalidateMount("The track session expired. Align the heading again.", true)
          return
        }
        // In the background the session survives only while canContinueInBackground holds.
        if (!activityIsForeground() && !canContinueInBackground()) {
          invalidateMount("Mount calibration ended because the app left the foreground.", true)
          return
        }
        // Missing location updates end the capture or the mount session.
        val failure = MountMotionPolicy.watchdog(
          active && effectiveDevice()?.gnss != true,
          now,
          lastLocationNanos,
        )
        if (failure != null) {
          if (failure.invalidatesMount) {
            invalidateMount(failure.message, true)
          } else {
            failCapture(failure.message, true)
          }
          return
        }
        // Polling may emit rows or end the session, so identity is checked again before flushing.
        session.pollIncomplete(now)
        if (mountSession !== session) return
        updateTrackOwnership()
        flushMountBatches()
        handler.postDelayed(this, BATCH_INTERVAL_MS)
      } catch (exception: Exception) {
        // Any exception ends both the mount session and the run; the failCapture call returns
        // early if the run already ended.
        invalidateMount(exception.message ?: "Observation delivery failed.", true)
        failCapture(exception.message ?: "Observation delivery failed.", false)
      }
    }
  }

  /** Maps an elapsed-realtime instant onto the run's epoch timeline. */
  private fun timestamp(receivedNanos: Long): Double = epochAtStartMs + (receivedNanos - elapsedAtStartNanos) / 1_000_000.0

  private fun enqueue(event: Map<String, Any?>) {
    if (active) {
      // A full queue fails the run and drops the mount session, since preserveMount is false.
      if (events.size >= queueLimit()) {
        failCapture("Recording stopped because its observation buffer filled.", false)
        return
      }
      events.add(event)
      // The event also enters the prebuffer so that its sequence number is recorded alongside it.
      recordingSequences.add(prebuffer.append(event).sequence)
      if (foreground == false) {
        backgroundBuffered = true
      }
    }
  }

  private fun drain(): List<Map<String, Any?>> {
    val snapshot = events.toList()
    events.clear()
    recordingSequences.clear()
    return snapshot
  }

  /**
   * Example: in the foreground with no pending delivery the limit is 512. In the background with
   * continuation allowed it is TrackSessionLease.MAX_BACKGROUND_EVENTS.
   */
  private fun queueLimit(): Int = if (foreground == false || backgroundDeliveryPending) {
    // Background continuation buffers more rows until JavaScript receives them.
    if (canContinueInBackground()) TrackSessionLease.MAX_BACKGROUND_EVENTS else MAX_QUEUED_EVENTS
  } else MAX_QUEUED_EVENTS

  /**
   * Dropped input adds the session's own count to the locations rejected in the location callback.
   */
  private fun nativeMetadata(session: MotionSourceSession, sequences: List<Long>): Map<String, Any?> = mapOf(
    "schemaVersion" to 1,
    "buildId" to "drift-sensors-v29",
    "sessionStartedAtMs" to session.epochMs,
    "eventSequences" to sequences,
    "lastEventSequence" to prebuffer.lastSequence,
    "droppedInputCount" to session.droppedInputCount + droppedLocationCount,
    "synchronizerDroppedCount" to session.synchronizerDroppedCount,
    "prebufferEvictedCount" to prebuffer.evictedCount,
    "backgroundBuffered" to backgroundBuffered,
    "sensorHealth" to session.health(SystemClock.elapsedRealtimeNanos()),
    "gnssTracking" to gps().gnssTrackingSnapshot(),
  )

  private fun calibrationBatch(
    session: MotionSourceSession,
    pending: List<SequencedObservation>,
  ): Map<String, Any?> = mapOf(
    "sessionId" to session.id,
    "events" to pending.map { it.observation },
    "nativeMetadata" to nativeMetadata(session, pending.map { it.sequence }),
  )

  /**
   * With no session, the batch carries events without nativeMetadata.
   */
  private fun captureBatch(session: MotionSourceSession?): Map<String, Any?> {
    // Metadata is taken before draining clears the recorded sequences.
    val metadata = session?.let { nativeMetadata(it, recordingSequences.toList()) }
    return mapOf("events" to drain()) + (metadata?.let { mapOf("nativeMetadata" to it) } ?: emptyMap())
  }

  private fun flushMountBatches() {
    // Nothing is delivered without a mount session, so run rows wait for stopAsync or
    // resumeCalibrationAsync.
    val session = mountSession ?: return
    // Batches are held while the app is in the background.
    if (foreground == false || backgroundDeliveryPending) return
    if (calibrationEvents.isNotEmpty()) {
      val pending = calibrationEvents.toList()
      calibrationEvents.clear()
      sendEvent("onCalibrationBatch", calibrationBatch(session, pending))
    }
    if (active && events.isNotEmpty()) sendEvent("onBatch", captureBatch(session))
    // This is cleared even when nothing was sent, because held rows have now been flushed.
    backgroundBuffered = false
  }

  private fun failCapture(message: String, preserveMount: Boolean = false) {
    // Without an active run this does nothing, so repeated failure paths send at most one onError.
    if (!active) return
    // invalidateMount clears mountSession and then calls back here with active still true, which
    // reaches stopCapture and a single onError.
    if (!preserveMount && mountSession != null) {
      invalidateMount(message, false)
      return
    }
    stopCapture()
    sendEvent("onError", mapOf("message" to message))
  }

  private fun stopCapture() {
    // The stop instant is stamped after the flush, on the run's epoch timeline.
    if (active && !drainingCapture) {
      val stoppedAt = SystemClock.elapsedRealtimeNanos()
      drainingCapture = true
      try {
        mountSession?.flushIncomplete(stoppedAt)
      } finally {
        drainingCapture = false
      }
      captureStoppedAtMs = timestamp(stoppedAt)
    }
    active = false
    measurementRouting.finish()
    runDiagnosticsShed = false
    // Raw diagnostics return to the user's setting once the run is over.
    mountSession?.setRawDiagnostics(diagnosticsCapture)
    handler.removeCallbacks(batchTick)
    gpsSession?.setRecording(false)
    // A mount session that outlives the capture keeps its delivery loop.
    if (mountSession != null) handler.postDelayed(batchTick, BATCH_INTERVAL_MS)
  }

  private fun updateTrackOwnership() {
    // Pushes the current continuation decision, mount id and lease state to the enclosure and GPS
    // session; it is called after every change to any of them.
    enclosureConnection?.setContinuation(canContinueInBackground())
    gpsSession?.setMountSession(mountSession?.id)
    gpsSession?.setTrackSession(
      trackSessionEnabled && mountSession != null && trackLease.valid(nowMs()),
      trackLease.backgroundRemainingMs(nowMs()),
    )
  }

  // Elapsed time since boot, including sleep, in milliseconds.
  private fun nowMs(): Double = SystemClock.elapsedRealtimeNanos() / 1_000_000.0

  /**
   * All five conditions must hold. Example: background GPS enabled with no foreground service
   * gives false.
   */
  private fun canContinueInBackground(): Boolean {
    return gpsSession?.backgroundEnabled == true &&
      trackSessionEnabled &&
      mountSession != null &&
      trackLease.valid(nowMs()) && gpsSession?.hasForegroundService == true
  }

  /**
   * Reset per mount session and reported inside nativeMetadata.
   */
  private var droppedLocationCount = 0L
  /**
   * While set, flushMountBatches holds batches and queueLimit uses the background limit; resume,
   * restart and invalidation clear it.
   */
  private var backgroundDeliveryPending = false
  private var backgroundBuffered = false
  private val trackLease = TrackSessionLease()
}
