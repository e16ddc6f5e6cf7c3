/*
 * Drives the drift sensors module through mount calibration, recording runs, raw sensor files,
 * diagnostics and track-session expiry, using a simulated phone that has every motion sensor.
 * Nearly every test begins with calibrate(), which opens Record, warms GPS to ready and starts a
 * session. The test then feeds motion steps and location samples and idles the looper so batches
 * reach the captured event list. Most tests then check a batch's contents, a refusal's code and
 * message, or an error event. Calls must follow the module's own order: GPS ready before
 * calibration, a live session before restart, resume or a calibrated run.
 */
package com.elrania.raldatro

import android.Manifest
import android.hardware.Sensor
import com.elrania.raldatro.example.Device
import com.elrania.raldatro.sensors.DriftGpsService
import com.elrania.raldatro.sensors.DriftSensorsModule
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class CalibrationTest {
  /**
   * A fresh host per test, so permissions, sensors and captured events never carry over between
   * tests.
   */
  private val host = ModuleHost(DriftSensorsModule()).apply { addPhoneSensors() }

  /**
   * Returns the new session id; asserting a null message first makes a refused start fail here
   * instead of at the cast.
   */
  private fun calibrate(): String {
    host.readyGps()
    val started = host.call("startCalibrationAsync")
    assertEquals(null, started.message)
    return started.map["sessionId"] as String
  }

  /**
   * Each batch event carries a list under "events"; flattening gives every row across all batches,
   * in arrival order.
   */
  @Suppress("UNCHECKED_CAST")
  private fun rows(event: String) = host.events(event).flatMap { it!!["events"] as List<Map<String, Any?>> }

  @Test
  fun calibrationNeedsRecordAndPreparedGps() {
    host.post("OnActivityEntersForeground")
    // Foreground alone is not enough: Record must be visible, and that check comes before the GPS
    // check below.
    assertEquals("Open Record before calibrating the mount.", host.call("startCalibrationAsync").message)
    host.call("setRecordVisibleAsync", true)
    val refused = host.call("startCalibrationAsync")
    assertEquals("ERR_CALIBRATION_START", refused.code)
    assertEquals("Prepare GPS before calibrating.", refused.message)
  }

  @Test
  fun motionAndLocationRowsArriveInCalibrationBatches() {
    val id = calibrate()
    host.motion(20)
    host.fix()
    // Idling 100 ms lets queued batch events reach the host's listener before the rows are read.
    host.idle(100)
    val rows = rows("onCalibrationBatch")
    assertTrue(rows.any { it["type"] == "motion" && (it["quaternion"] as List<*>).size == 4 })
    assertTrue(rows.any { it["type"] == "location" && it["latitude"] == 48.2 })
    val batch = host.events("onCalibrationBatch").last()!!
    assertEquals(id, batch["sessionId"])
    // The last batch carries the session id and the module's build identifier under
    // nativeMetadata.
    assertEquals("drift-sensors-v29", (batch["nativeMetadata"] as Map<*, *>)["buildId"])
  }

  @Test
  fun restartReturnsPrebufferUnlessTheMotionPolicyChanged() {
    val id = calibrate()
    host.motion(20)
    val restarted = host.call("restartCalibrationAsync", id)
    assertTrue((restarted.map["prebuffer"] as List<*>).isNotEmpty())
    assertEquals(id, restarted.map["sessionId"])
    // Turning filtering off changes the motion policy, so the buffered rows no longer match and
    // restart is refused with the message below.
    host.call("configureMotionAsync", mapOf("filtered" to false, "recordRaw" to false))
    host.motion(3)
    assertEquals("Sensor settings changed. Start a new calibration session.", host.call("restartCalibrationAsync", id).message)
  }

  @Test
  fun resumeHandsOverBufferedRowsAndStopEndsSilently() {
    val id = calibrate()
    host.motion(20)
    // idle = false keeps this step's rows in the module's buffer, so resume has undelivered rows
    // to hand over.
    host.motion(1, idle = false)
    val resumed = host.call("resumeCalibrationAsync", id).map
    assertTrue((resumed["events"] as List<*>).isNotEmpty())
    assertEquals(false, resumed["recording"])
    host.call("stopCalibrationAsync")
    // A requested stop emits no calibration error, and the session is gone afterwards, so resuming
    // it is refused.
    assertTrue(host.events("onCalibrationError").isEmpty())
    assertEquals("The mounting sensor session ended. Align the heading again.", host.call("resumeCalibrationAsync", id).message)
  }

  @Test
  fun rawRecordingWritesASensorFile() {
    host.call("configureMotionAsync", mapOf("filtered" to true, "recordRaw" to true))
    val id = calibrate()
    host.motion(5)
    host.call("stopCalibrationAsync")
    val file = File(host.application.filesDir, "sensor-raw/$id.jsonl")
    // The raw file is written off the main thread, so the test polls for up to ten seconds until
    // it holds 21 lines.
    val deadline = System.currentTimeMillis() + 10_000
    while ((if (file.isFile) file.readLines().size else 0) < 21 && System.currentTimeMillis() < deadline) Thread.sleep(10)
    val lines = file.readLines()
    // The first line is the file's header and names the raw-motion-v1 format; the other 20 lines
    // are rows.
    assertTrue(lines[0].contains("\"raw-motion-v1\""))
    assertEquals(21, lines.size)
  }

  @Test
  fun rawDiagnosticsFlowUntilTheRunShedsThem() {
    host.call("setDiagnosticsCaptureAsync", true)
    val id = calibrate()
    host.motion(20)
    @Suppress("UNCHECKED_CAST")
    val gyro = rows("onCalibrationBatch").mapNotNull { (it["nativeDiagnostics"] as? Map<String, Any?>)?.get("gyro") as? Map<*, *> }
    assertTrue(gyro.any { (it["calibratedSamples"] as List<*>).isNotEmpty() })
    val sample = gyro.flatMap { it["calibratedSamples"] as List<*> }.first() as Map<*, *>
    // Calibrated gyro samples carry the simulated gyroscope's values unchanged, widened from Float
    // to Double.
    assertEquals(Device.MOTION.getValue(Sensor.TYPE_GYROSCOPE).map(Float::toDouble), sample["values"])
    // Shedding reports false when no run holds diagnostics, true once after a calibrated run
    // starts, then false because they were already shed.
    assertEquals(false, host.call("shedRunDiagnosticsAsync").value)
    host.call("startCalibratedAsync", id)
    assertEquals(true, host.call("shedRunDiagnosticsAsync").value)
    assertEquals(false, host.call("shedRunDiagnosticsAsync").value)
  }

  @Test
  fun recordingRunDeliversRowsUntilItStops() {
    val id = calibrate()
    // Idling without motion leaves no motion rows, so a calibrated run is refused as not ready.
    host.idle(200)
    assertEquals("ERR_MOTION_NOT_READY", host.call("startCalibratedAsync", id).code)
    host.motion(20)
    val started = host.call("startCalibratedAsync", id)
    assertEquals(null, started.message)
    // The start result reports GPS preparation, including how many locations qualified.
    assertNotNull((started.map["gpsPreparation"] as Map<*, *>)["qualifyingFixCount"])
    host.motion(20)
    host.fix()
    host.idle(100)
    assertTrue(rows("onBatch").any { it["type"] == "motion" })
    assertTrue(rows("onBatch").any { it["type"] == "location" })
    host.motion(2, idle = false)
    // Stopping returns the rows that were still buffered (the idle = false step above) together
    // with the stop time.
    val stopped = host.call("stopAsync").map
    assertTrue((stopped["events"] as List<*>).isNotEmpty())
    assertNotNull(stopped["stoppedAtMs"])
    // A second run can start within the same mount session.
    host.motion(5)
    assertEquals(null, host.call("startCalibratedAsync", id).message)
  }

  @Test
  fun recordingNeedsGpsReadyUnderItsPolicy() {
    val id = calibrate()
    host.motion(20)
    // Fixes of 4 m are not ready under a configured 2 m policy.
    val configured = host.call("startConfiguredAsync", id, POLICY + ("maxAccuracyMeters" to 2.0))
    assertEquals("ERR_GPS_NOT_READY", configured.code)
    // An 80 m sample makes the latest position too poor even under the default 20 m policy.
    host.fix(accuracy = 80f)
    host.motion(5)
    assertEquals("ERR_GPS_NOT_READY", host.call("startCalibratedAsync", id).code)
  }

  @Test
  fun losingLocationPermissionEndsTheRun() {
    val id = calibrate()
    host.motion(20)
    host.call("startCalibratedAsync", id)
    // The permission is revoked while the run is live; the next 200 ms of idling lets the module
    // notice and end the run with one error event.
    shadowOf(host.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    host.idle(200)
    assertEquals("Recording stopped because precise location became unavailable.", host.events("onError").single()!!["message"])
  }

  @Test
  fun aFullBufferEndsTheRun() {
    val id = calibrate()
    host.motion(20)
    host.call("startCalibratedAsync", id)
    // 600 steps with no idling let nothing drain, so the run's observation buffer fills and the
    // run ends with one error.
    host.motion(600, idle = false)
    assertEquals("Recording stopped because its observation buffer filled.", host.events("onError").single()!!["message"])
  }

  @Test
  fun trackSessionExpiresFiveMinutesAfterLeavingTheApp() {
    calibrate()
    host.call("setBackgroundGpsEnabledAsync", true)
    // Starts the foreground service from the intent the module just sent, so background GPS is
    // really active before the track session is enabled.
    Robolectric.buildService(DriftGpsService::class.java, shadowOf(host.application).nextStartedService).create().startCommand(0, 1)
    assertEquals(null, host.call("setTrackSessionEnabledAsync", true).message)
    host.post("OnActivityEntersBackground")
    // 200 s into the background the session is still alive; another 101 s (301 s in total) passes
    // its expiry.
    host.idle(200_000)
    assertTrue(host.events("onCalibrationError").isEmpty())
    host.idle(101_000)
    assertEquals("The track session expired. Align the heading again.", host.events("onCalibrationError").single()!!["message"])
  }
}
