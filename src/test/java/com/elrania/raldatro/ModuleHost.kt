package com.elrania.raldatro

import android.Manifest
import android.app.Activity
import android.app.Application
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import org.robolectric.RuntimeEnvironment
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import java.time.Duration
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowSystemClock

/** What a promise was settled with. */
class Settled : Promise {
  @Volatile var done = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    check(!done) { "settled twice" }
    done = true
    this.value = value
  }

  override fun reject(code: String, message: String?, cause: Throwable?) {
    check(!done) { "settled twice" }
    done = true
    this.code = code
    this.message = message
  }

  @Suppress("UNCHECKED_CAST")
  val map: Map<String, Any?> get() = value as Map<String, Any?>
}

val POLICY = mapOf<String, Any?>("revision" to 1.0, "maxAccuracyMeters" to 20.0, "source" to "default")

/** The host's part, as the React Native app does it: one module on a Robolectric activity. */
class ModuleHost<M : Module>(val module: M, grant: Boolean = true) {
  val application: Application = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val definition = module.load(AppContext(application, activity) { _, name, body -> events += name to body })

  init {
    if (grant) shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
    shadowOf(application.getSystemService(LocationManager::class.java)).apply {
      setLocationEnabled(true)
      setProviderEnabled(LocationManager.GPS_PROVIDER, true)
    }
  }

  fun call(name: String, vararg args: Any?): Settled {
    val promise = Settled()
    definition.call(name, args.toList(), promise)
    idle()
    return promise
  }

  /** Waits for a promise that a background worker settles. */
  fun await(promise: Settled): Settled {
    val deadline = System.currentTimeMillis() + 30_000
    while (!promise.done) {
      check(System.currentTimeMillis() < deadline) { "the promise was never settled" }
      Thread.sleep(5)
      idle()
    }
    return promise
  }

  fun post(event: String, payload: Any? = null) {
    definition.post(event, payload)
    idle()
  }

  fun idle(milliseconds: Long = 0) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))
  }

  /** A GPS fix measured now, as the phone's GPS provider reports it. */
  fun fix(latitude: Double = 48.2, longitude: Double = 16.37, accuracy: Float = 4f, speed: Float? = null) {
    val location = Location(LocationManager.GPS_PROVIDER).apply {
      this.latitude = latitude
      this.longitude = longitude
      this.accuracy = accuracy
      speed?.let { this.speed = it }
      time = System.currentTimeMillis()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    }
    shadowOf(application.getSystemService(LocationManager::class.java)).simulateLocation(location)
    idle()
  }

  /** Opens the app on Record and warms GPS up to ready with one fix a second. */
  fun readyGps(policy: Map<String, Any?> = POLICY) {
    post("OnActivityEntersForeground")
    check(call("setRecordVisibleAsync", true).done)
    check(call("startWarmupAsync", policy).done)
    repeat(4) {
      fix()
      idle(1_000)
    }
  }

  /**
   * Phone motion every 20 ms: acceleration, rotation rate, gravity and attitude measured now.
   * Without [idle] the clock moves on but no main-looper work runs in between.
   */
  fun motion(steps: Int, idle: Boolean = true) {
    val manager = application.getSystemService(SensorManager::class.java)
    repeat(steps) {
      val now = SystemClock.elapsedRealtimeNanos()
      listOf(
        Sensor.TYPE_ACCELEROMETER to floatArrayOf(0.3f, 0.1f, 9.7f),
        Sensor.TYPE_GYROSCOPE to floatArrayOf(0.01f, 0.02f, 0f),
        Sensor.TYPE_GRAVITY to floatArrayOf(0f, 0f, 9.81f),
        Sensor.TYPE_GAME_ROTATION_VECTOR to floatArrayOf(0f, 0f, 0f, 1f),
      ).forEach { (type, values) ->
        val sensor = manager.getDefaultSensor(type)
        val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(now).build()
        shadowOf(manager).sendSensorEventToListeners(event, sensor)
      }
      if (idle) idle(20) else ShadowSystemClock.advanceBy(Duration.ofMillis(20))
    }
  }

  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  fun addPhoneSensors(vararg types: Int = intArrayOf(
    Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GAME_ROTATION_VECTOR, Sensor.TYPE_GRAVITY,
  )) {
    val sensors = shadowOf(application.getSystemService(SensorManager::class.java))
    types.forEach { sensors.addSensor(ShadowSensor.newInstance(it)) }
  }
}
