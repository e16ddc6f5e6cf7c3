/*
 * Exercises the GPS warmup session: reaching ready, turning off, weak-accuracy and invalid-policy
 * cases, the grace period after Record closes, the live position preview, and background
 * continuation through the foreground service. Status is read from getGpsStatus and compared with
 * the last onGpsStatus event. readyGps() must run first in most tests, because it posts
 * foreground, shows Record and feeds four samples one second apart. Background tests take the
 * service intent the module started and run it through Robolectric, then drive its notification's
 * stop action.
 */
package com.elrania.raldatro

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import com.elrania.raldatro.sensors.DriftGpsService
import com.elrania.raldatro.sensors.DriftSensorsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GpsSessionTest {
  private val host = ModuleHost(DriftSensorsModule())

  private fun state() = host.call("getGpsStatus").map["state"]

  @Test
  fun warmupReachesReadyAndStopTurnsItOff() {
    host.readyGps()
    assertEquals("ready", state())
    // The emitted event and the polled status must agree after each transition.
    assertEquals("ready", host.events("onGpsStatus").last()!!["state"])
    host.call("stopWarmupAsync")
    assertEquals("off", state())
    assertEquals("off", host.events("onGpsStatus").last()!!["state"])
  }

  @Test
  fun weakFixKeepsGpsFromReady() {
    host.readyGps()
    // A 50 m sample is worse than the default 20 m policy, so status drops from ready to weak.
    host.fix(accuracy = 50f)
    assertEquals("weak", state())
  }

  @Test
  fun warmupRejectsInvalidPolicyAndMissingPermission() {
    host.post("OnActivityEntersForeground")
    // 0.5 m is below the 1 m minimum the module accepts.
    val invalid = host.call("startWarmupAsync", POLICY + ("maxAccuracyMeters" to 0.5))
    assertEquals("ERR_GPS_START", invalid.code)
    assertEquals("GPS accuracy must be between 1 and 1000 metres.", invalid.message)
    shadowOf(host.application).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    assertEquals("Allow precise location to prepare GPS.", host.call("startWarmupAsync", POLICY).message)
    // Neither refused start leaves GPS running.
    assertEquals("off", state())
  }

  @Test
  fun leavingRecordEndsGpsAfterGracePeriod() {
    host.readyGps()
    host.call("setRecordVisibleAsync", false)
    // At 299 s after Record closes GPS is still on; at 301 s it has turned off, so the grace
    // period ends between the two.
    host.idle(299_000)
    assertNotEquals("off", state())
    host.idle(2_000)
    assertEquals("off", state())
  }

  @Test
  fun liveLocationShowsLatestFixWhileRecordIsVisible() {
    host.readyGps()
    host.fix(latitude = 47.5, longitude = 8.5, speed = 12f)
    val preview = host.call("getLiveLocationAsync").map
    assertEquals(47.5, preview["latitude"])
    assertEquals(12.0, preview["speedMps"])
    host.call("setRecordVisibleAsync", false)
    // Once Record is hidden the preview resolves null, not the last position.
    assertNull(host.call("getLiveLocationAsync").value)
  }

  /**
   * Takes the intent the module asked to start, failing with a message if none was sent, and runs
   * the service's create and first start command.
   */
  private fun startService(): DriftGpsService {
    val intent = shadowOf(host.application).nextStartedService
    assertNotNull("the session asked for its foreground service", intent)
    return Robolectric.buildService(DriftGpsService::class.java, intent).create().startCommand(0, 1).get()
  }

  @Test
  fun backgroundContinuationRunsTheServiceUntilItsNotificationStops() {
    host.readyGps()
    assertEquals(null, host.call("setBackgroundGpsEnabledAsync", true).code)
    val service = startService()
    assertEquals(true, host.call("getGpsStatus").map["backgroundActive"])
    val notification = shadowOf(host.application.getSystemService(NotificationManager::class.java)).allNotifications.single()
    // The notification's single action wraps a stop intent; sending it to a new service instance
    // turns GPS off.
    val stop = shadowOf(notification.actions.single().actionIntent).savedIntent
    Robolectric.buildService(DriftGpsService::class.java, Intent(stop)).create().startCommand(0, 2)
    assertEquals("off", state())
    // The first service instance leaves the foreground when GPS stops.
    assertTrue(shadowOf(service).isForegroundStopped)
  }

  @Test
  fun backgroundContinuationNeedsNotifications() {
    host.readyGps()
    // With notifications disabled the module refuses, because the stop control would be invisible.
    shadowOf(host.application.getSystemService(NotificationManager::class.java)).setNotificationsEnabled(false)
    val rejected = host.call("setBackgroundGpsEnabledAsync", true)
    assertEquals("Allow notifications so GPS continuation has a visible Stop control.", rejected.message)
    // The refusal happens before any service is started.
    assertNull(shadowOf(host.application).nextStartedService)
  }
}
