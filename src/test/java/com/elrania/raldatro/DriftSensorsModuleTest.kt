package com.elrania.raldatro

import android.Manifest
import android.hardware.Sensor
import com.elrania.raldatro.sensors.DriftSensorsModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DriftSensorsModuleTest {
  @Test
  fun capabilitiesAndSources() {
    val host = ModuleHost(DriftSensorsModule())
    assertEquals(true, host.call("supportsEnclosures").value)
    assertEquals(100, host.call("getLocationRequestIntervalMs").value)
    val motion = host.call("getMeasurementSources").map["motion"] as Map<*, *>
    assertEquals("phone", motion["kind"])
    assertEquals(null, host.call("getMeasurementSources").map["device"])
  }

  @Test
  fun readinessFollowsSensorsAndPermission() {
    val host = ModuleHost(DriftSensorsModule(), grant = false)
    host.addPhoneSensors(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE)
    val without = host.call("getReadiness").map
    assertEquals(false, without["permissionGranted"])
    assertEquals(true, without["locationEnabled"])
    // The fused sensors are missing, so only the raw IMU mount is supported.
    assertEquals(false, without["calibratedMount"])
    assertEquals(true, without["rawImuMount"])
    shadowOf(host.application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    host.addPhoneSensors(Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GRAVITY)
    val with = host.call("getReadiness").map
    assertEquals(true, with["permissionGranted"])
    assertEquals(true, with["calibratedMount"])
  }
}
