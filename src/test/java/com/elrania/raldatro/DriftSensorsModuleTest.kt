/*
 * Checks the sensors module's plain queries and small commands on a simulated phone: declared
 * capabilities and measurement sources, mount readiness from sensors and permission, calibration
 * cue rate limiting, and the enclosure device state with its permission and Bluetooth refusals.
 * Each test builds its own host, and tests that issue commands first post the foreground event.
 * Results are read from settled promises and captured events.
 */
package com.elrania.raldatro

import android.Manifest
import android.bluetooth.BluetoothManager
import android.hardware.Sensor
import com.elrania.raldatro.sensors.DriftSensorsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DriftSensorsModuleTest {
  @Test
  fun capabilitiesAndSources() {
    // No sensors are added here, and the capability answers still come back.
    val host = ModuleHost(DriftSensorsModule())
    assertEquals(true, host.call("supportsEnclosures").value)
    assertEquals(100, host.call("getLocationRequestIntervalMs").value)
    val motion = host.call("getMeasurementSources").map["motion"] as Map<*, *>
    assertEquals("phone", motion["kind"])
    // With no bound enclosure, sources name only the phone's motion and no device entry.
    assertEquals(null, host.call("getMeasurementSources").map["device"])
  }

  @Test
  fun readinessFollowsSensorsAndPermission() {
    // grant = false leaves precise location denied so readiness reports the missing permission.
    val host = ModuleHost(DriftSensorsModule(), grant = false)
    host.addPhoneSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
    val without = host.call("getReadiness").map
    assertEquals(false, without["permissionGranted"])
    assertEquals(true, without["locationEnabled"])
    // The fused sensors are missing, so only the raw IMU mount is supported.
    assertEquals(false, without["calibratedMount"])
    assertEquals(true, without["rawImuMount"])
    shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    // Adding the game rotation vector and gravity sensors completes the set the calibrated mount
    // needs.
    host.addPhoneSensors(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GRAVITY)
    val with = host.call("getReadiness").map
    assertEquals(true, with["permissionGranted"])
    assertEquals(true, with["calibratedMount"])
  }

  @Test
  fun calibrationCuesPlayAtMostOncePerSecond() {
    val host = ModuleHost(DriftSensorsModule())
    host.post("OnActivityEntersForeground")
    // Names outside the module's cue set are refused with a message.
    assertEquals("Unknown calibration cue.", host.call("playCalibrationCueAsync", "applause").message)
    host.call("playCalibrationCueAsync", "ready")
    // Played within the same second as "ready", so it is dropped and only one tone shows up.
    host.call("playCalibrationCueAsync", "move")
    assertEquals(listOf(25), ShadowToneGenerator.getPlayedTones().map { it.type() })
    // After a full second the cue limit allows another tone, so this "move" plays.
    host.idle(1_000)
    host.call("playCalibrationCueAsync", "move")
    assertEquals(listOf(25, 27), ShadowToneGenerator.getPlayedTones().map { it.type() })
  }

  @Test
  fun enclosureDeviceStateForABoundCar() {
    val host = ModuleHost(DriftSensorsModule())
    host.post("OnActivityEntersForeground")
    // Binding a car context makes the enclosure state report that car's connection details.
    host.call("setDeviceContextAsync", "car-1")
    val state = host.call("getDeviceStateAsync").map
    assertEquals("disconnected", state["state"])
    // A bound car starts with auto-reconnect on, even while disconnected.
    assertEquals(true, state["autoReconnect"])
    assertEquals("phone", (state["measurementSources"] as Map<*, *>).let { (it["motion"] as Map<*, *>)["kind"] })
    assertEquals("Allow Nearby devices access and open Raldatro to connect.", host.call("connectDeviceAsync", "C0:FF:EE:00:00:01").message)
    shadowOf(host.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    // With Nearby access granted, connecting still needs the enclosure to have been found by a
    // scan first.
    assertEquals("Find this enclosure before connecting.", host.call("connectDeviceAsync", "C0:FF:EE:00:00:01").message)
    host.call("disconnectDeviceAsync")
    // An explicit disconnect turns auto-reconnect off and emits a disconnected state event.
    assertEquals(false, host.call("getDeviceStateAsync").map["autoReconnect"])
    assertEquals("disconnected", host.events("onDeviceState").last()!!["state"])
  }

  @Test
  fun scanningNeedsNearbyAccessAndBluetooth() {
    val host = ModuleHost(DriftSensorsModule())
    host.post("OnActivityEntersForeground")
    assertEquals("Allow Nearby devices access to find an enclosure.", host.call("scanDevicesAsync").message)
    shadowOf(host.application).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
    // Permissions are granted but the adapter is off, so the check after permissions refuses.
    shadowOf(host.application.getSystemService(BluetoothManager::class.java).adapter).setEnabled(false)
    assertEquals("Turn on Bluetooth to connect your enclosure.", host.call("scanDevicesAsync").message)
    // A refused scan leaves the scanning flag false.
    assertEquals(false, host.call("getDeviceStateAsync").map["scanning"])
  }
}
