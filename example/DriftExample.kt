/*
 * Drives the app's Expo modules inside a Robolectric phone from a JSON script of steps and prints
 * each call's result and each event as one JSON line. Device wraps the simulated phone: it grants
 * permissions, registers motion sensors, sets up sign-in through GoogleSignInStandIn, injects GPS
 * fixes and sensor events, advances the main looper and starts the services that were asked for.
 * DriftExample.run loads every module class listed in expo-module.config.json into one AppContext
 * and posts a foreground event. It then feeds each step through step(), which dispatches to
 * call(), a Device helper or a lifecycle event. Resolved values are kept by call name so later
 * arguments can refer to their fields, and databases opened by name are reused.
 */
package com.elrania.raldatro.example

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Service
import android.content.Context
import android.content.pm.ServiceInfo
import android.hardware.Sensor
import android.hardware.SensorManager
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import com.google.android.gms.auth.GoogleSignInStandIn
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import expo.modules.kotlin.modules.OnActivityResultPayload
import expo.modules.sqlite.NativeDatabase
import java.io.File
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowServiceManager
import org.robolectric.shadows.ShadowSystemClock

/** The device side of the host's part: a Robolectric phone with GPS, motion sensors and sign-in. */
class Device {
  val application: Application = RuntimeEnvironment.getApplication()
  /**
   * setup() takes the activity through creation to the resumed state, so modules see a live
   * current activity from the start.
   */
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val locations = application.getSystemService(LocationManager::class.java)
  private val sensors = application.getSystemService(SensorManager::class.java)
  private var serviceStarts = 0

  /**
   * DriftGpsSession.start throws unless location is enabled, and it asks the GPS provider for
   * updates, so both are switched on before any step runs.
   */
  init {
    shadowOf(locations).setLocationEnabled(true)
    shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
  }

  /**
   * DriftGpsSession.permitted checks ACCESS_FINE_LOCATION; without this grant every GPS start is
   * refused.
   */
  fun grantPermissions() = shadowOf(application).grantPermissions(
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.BLUETOOTH_SCAN,
    Manifest.permission.BLUETOOTH_CONNECT,
    Manifest.permission.POST_NOTIFICATIONS,
  )

  /**
   * Only sensor types registered here are returned by getDefaultSensor; motion() silently skips
   * any type that was not added.
   */
  fun addMotionSensors(vararg types: Int = MOTION_SENSORS) =
    types.forEach { shadowOf(sensors).addSensor(ShadowSensor.newInstance(it)) }

  /** Sign-in goes to the stand-in, declared the way Google's provider library declares its own. */
  fun installSignIn() {
    // The platform credential service is reported unavailable, and a service in the app's own
    // package carries metadata naming GoogleSignInStandIn under the provider key.
    ShadowServiceManager.setServiceAvailability(Context.CREDENTIAL_SERVICE, false)
    shadowOf(application.packageManager).addOrUpdateService(ServiceInfo().apply {
      packageName = application.packageName
      name = "com.google.android.gms.auth.CredentialProviderMetadataHolder"
      metaData = Bundle().apply { putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn::class.java.name) }
    })
  }

  /** Moves the clock on, running the main-looper work that falls due. */
  fun idle(milliseconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds))

  /** A fix measured now by the phone's GPS provider. */
  fun fix(latitude: Double, longitude: Double, accuracy: Float, speed: Float? = null) {
    shadowOf(locations).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
      this.latitude = latitude
      this.longitude = longitude
      this.accuracy = accuracy
      speed?.let { this.speed = it }
      // Both the wall time and the monotonic time are taken now, so DriftGpsSession.handle sees a
      // fix whose measured time equals its receipt time and whose age is zero.
      time = System.currentTimeMillis()
      elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
    })
    // The listener is registered on the main looper, so the fix is only handled once queued
    // main-looper work runs; idling with zero delay does that before the next step.
    idle()
  }

  /**
   * [steps] readings of each motion sensor 20 ms apart, measured when they arrive. Without
   * [idle] the clock moves on but no main-looper work runs in between.
   */
  fun motion(steps: Int, readings: Map<Int, FloatArray> = MOTION, idle: Boolean = true) = repeat(steps) {
    // All sensors in one step share this timestamp, so they read as measured at the same instant.
    val now = SystemClock.elapsedRealtimeNanos()
    readings.forEach { (type, values) ->
      val sensor = sensors.getDefaultSensor(type) ?: return@forEach
      val event = SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(now).build()
      shadowOf(sensors).sendSensorEventToListeners(event, sensor)
    }
    // Each step moves the clock 20 ms; for example steps = 50 advances one second.
    // ShadowSystemClock.advanceBy moves time without running the tasks that fall due.
    if (idle) idle(20) else ShadowSystemClock.advanceBy(Duration.ofMillis(20))
  }

  /** Starts the services the code asked for. */
  fun startServices() {
    // Drains every recorded start request in order, including any queued while earlier services
    // were starting; the intent must name a component or the !! throws.
    while (true) {
      val intent = shadowOf(application).nextStartedService ?: break
      @Suppress("UNCHECKED_CAST")
      val type = Class.forName(intent.component!!.className) as Class<Service>
      // ++serviceStarts gives every start a distinct start id counting up from 1 across the whole
      // run.
      Robolectric.buildService(type, intent).create().startCommand(0, ++serviceStarts)
    }
    idle()
  }

  /** A database under SQLite/, with the project's schema applied, as the app's JavaScript opens it. */
  fun database(name: String) = File(application.filesDir, "SQLite/$name").let { file ->
    file.parentFile!!.mkdirs()
    // The whole schema file is run as one sqlite3_exec; any nonzero return code makes check throw
    // with SQLite's error text. argument() caches each database, so a name is opened once per run.
    NativeDatabase(file.path).also { database ->
      check(database.ref.sqlite3_exec(File(ROOT, "src/main/assets/raldatro-v1.sql").readText()) == 0) {
        database.ref.convertSqlLiteErrorToString()
      }
    }
  }

  companion object {
    /**
     * The project.root property wins; otherwise paths resolve against the parent of the working
     * directory.
     */
    val ROOT = File(System.getProperty("project.root") ?: "..")
    val MOTION_SENSORS = intArrayOf(Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY, Sensor.TYPE_GAME_ROTATION_VECTOR)
    /**
     * Default readings for each motion sensor; a motion step replaces only the sensors it names.
     */
    val MOTION = mapOf(
      Sensor.TYPE_ACCELEROMETER to floatArrayOf(0.3f, 0.1f, 9.7f),
      Sensor.TYPE_GYROSCOPE to floatArrayOf(0.01f, 0.02f, 0f),
      Sensor.TYPE_GRAVITY to floatArrayOf(0f, 0f, 9.81f),
      Sensor.TYPE_GAME_ROTATION_VECTOR to floatArrayOf(0f, 0f, 0f, 1f),
    )
  }
}

/**
 * Runs the modules of expo-module.config.json as the app would, on the steps of the JSON file
 * named by -Dexample.input, and prints every call's result and every event as a JSON line.
 */
@RunWith(RobolectricTestRunner::class)
class DriftExample {
  private val device = Device()
  /**
   * Insertion order is kept, so post() delivers lifecycle events to modules in the order the
   * config lists them.
   */
  private val modules = linkedMapOf<String, ModuleDefinitionData>()
  /**
   * Keyed by the full "Module.function" name; only resolve writes here, so a rejection leaves the
   * previous value in place.
   */
  private val results = mutableMapOf<String, Any?>()
  private val databases = mutableMapOf<String, NativeDatabase>()

  /**
   * Promises can be settled from worker threads, so printing is locked to keep each JSON line
   * whole.
   */
  private fun print(line: Map<String, Any?>) = synchronized(this) { println(json(line)) }

  @Test
  fun run() {
    val input = System.getProperty("example.input") ?: File(Device.ROOT, "example/session.json").path
    device.grantPermissions()
    device.addMotionSensors()
    device.installSignIn()
    // Every module event goes through this callback and is printed as {"event": "Module.name",
    // "body": …}.
    val context = AppContext(device.application, device.activity) { module, name, body ->
      print(mapOf("event" to "$module.$name", "body" to body))
    }
    val config = JSONObject(File(Device.ROOT, "expo-module.config.json").readText())
    val classes = config.getJSONObject("android").getJSONArray("modules")
    for (index in 0 until classes.length()) {
      // Each listed class needs a public no-argument constructor; the map is keyed by the name
      // from the loaded definition, so a repeated name replaces the earlier module.
      val module = Class.forName(classes.getString(index)).getConstructor().newInstance() as Module
      module.load(context).let { modules[it.name] = it }
    }
    // Posted before the first step so modules start as if the app has just come to the foreground.
    post("OnActivityEntersForeground")
    val steps = JSONArray(File(input).readText())
    for (index in 0 until steps.length()) step(steps.getJSONObject(index))
  }

  private fun post(event: String, payload: Any? = null) {
    // Every module sees the event, then the looper runs whatever their handlers queued.
    modules.values.forEach { it.post(event, payload) }
    device.idle()
  }

  private fun step(step: JSONObject) {
    // The first key that matches wins: a step holding both "call" and "location" only runs the
    // call.
    when {
      step.has("call") -> call(step.getString("call"), step.optJSONArray("args") ?: JSONArray())
      step.has("location") -> step.getJSONObject("location").let {
        // Accuracy defaults to 5 m. A missing speed gives NaN from optDouble, which becomes null,
        // so the fix carries no speed at all.
        device.fix(it.getDouble("latitude"), it.getDouble("longitude"), it.optDouble("accuracy", 5.0).toFloat(),
          it.optDouble("speed").takeUnless(Double::isNaN)?.toFloat())
      }
      // For example {"motion": {"steps": 10, "gravity": [0, 9.81, 0]}} sends ten 20 ms steps with
      // gravity replaced and the other sensors at their defaults.
      step.has("motion") -> step.getJSONObject("motion").let { motion ->
        val readings = Device.MOTION.mapValues { (type, values) ->
          motion.optJSONArray(SENSOR_NAMES.getValue(type))?.let { array -> FloatArray(array.length()) { array.getDouble(it).toFloat() } } ?: values
        }
        device.motion(motion.optInt("steps", 1), readings)
      }
      step.has("wait") -> device.idle(step.getLong("wait"))
      // Any value other than "background" is treated as a return to the foreground.
      step.has("activity") -> post(if (step.getString("activity") == "background") "OnActivityEntersBackground" else "OnActivityEntersForeground")
      step.has("startServices") -> device.startServices()
      step.has("activityResult") -> {
        // Takes the oldest activity started for a result and answers its request code with the
        // script's result code and no data intent.
        val started = shadowOf(device.activity).nextStartedActivityForResult ?: error("No activity was started for a result.")
        post("OnActivityResult", device.activity to OnActivityResultPayload(started.requestCode, step.getInt("activityResult"), null))
      }
      step.has("account") -> {
        // A null account dismisses the sign-in prompt; a string chooses that account. The idle
        // then delivers the outcome.
        if (step.isNull("account")) GoogleSignInStandIn.dismiss() else GoogleSignInStandIn.choose(step.getString("account"))
        device.idle()
      }
      else -> error("Unknown step: $step")
    }
  }

  /** Calls Module.function; a promise a worker settles later is printed when it settles. */
  private fun call(name: String, args: JSONArray) {
    // Splits at the first dot, so "ExpoSQLite.writeBatchAsync" gives module "ExpoSQLite" and
    // function "writeBatchAsync"; a name without a dot throws here.
    val (module, function) = name.split(".", limit = 2)
    val promise = object : Promise {
      // Written by whichever thread settles the promise and read by the waiting loop below.
      @Volatile var done = false

      override fun resolve(value: Any?) {
        done = true
        results[name] = value
        print(mapOf("call" to name, "resolved" to value))
      }

      override fun reject(code: String, message: String?, cause: Throwable?) {
        done = true
        print(mapOf("call" to name, "rejected" to mapOf("code" to code, "message" to message)))
      }
    }
    val definition = modules[module] ?: error("No module $module.")
    // Each JSON argument is converted through argument() before the module sees it.
    definition.call(function, (0 until args.length()).map { argument(args.get(it)) }, promise)
    // Waits until the promise settles or currentTimeMillis passes the deadline, running
    // main-looper work every 5 ms so handlers the call queued can finish.
    val deadline = System.currentTimeMillis() + 2_000
    while (!promise.done && System.currentTimeMillis() < deadline) {
      device.idle()
      Thread.sleep(5)
    }
  }

  /**
   * JSON to JavaScript values. {"database": name} is an open database; {"result": call, "key": k}
   * is a field of the last value that call resolved.
   */
  private fun argument(value: Any?): Any? = when {
    // An object whose only key is "database" becomes a NativeDatabase, opened on first use and
    // reused afterwards.
    value is JSONObject && value.length() == 1 && value.has("database") ->
      databases.getOrPut(value.getString("database")) { device.database(value.getString("database")) }
    // The earlier resolved value must be a map; for example {"result":
    // "ExpoSQLite.prepareExportAsync", "key": "uri"} passes that result's uri field.
    value is JSONObject && value.has("result") -> (results[value.getString("result")] as Map<*, *>)[value.getString("key")]
    value is JSONObject -> value.keys().asSequence().associateWith { argument(value.get(it)) }
    value is JSONArray -> (0 until value.length()).map { argument(value.get(it)) }
    // Every number becomes a Double, so 3 arrives as 3.0.
    value is Number -> value.toDouble()
    value == JSONObject.NULL -> null
    else -> value
  }

  /**
   * Unit prints as null so calls that return nothing still give valid JSON.
   */
  private fun json(value: Any?): String = when (value) {
    null, Unit -> "null"
    is Map<*, *> -> value.entries.joinToString(",", "{", "}") { JSONObject.quote(it.key.toString()) + ":" + json(it.value) }
    is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
    is Array<*> -> json(value.toList())
    is Number -> if (value.toDouble().isFinite()) JSONObject.numberToString(value) else "null"
    is Boolean -> value.toString()
    else -> JSONObject.quote(value.toString())
  }

  private companion object {
    /**
     * Keys a motion step uses to override each sensor's readings.
     */
    val SENSOR_NAMES = mapOf(
      Sensor.TYPE_ACCELEROMETER to "acceleration",
      Sensor.TYPE_GYROSCOPE to "rotationRate",
      Sensor.TYPE_GRAVITY to "gravity",
      Sensor.TYPE_GAME_ROTATION_VECTOR to "attitude",
    )
  }
}
