/*
 * Hosts one Expo module on the simulated phone as the React Native app would, recording every
 * event it sends and every promise it settles. call() and post() idle the main looper afterwards,
 * so work the module posts runs before the test reads the result. await() serves work settled on
 * background threads by polling and idling until a deadline. Tests pass the resulting Settled to
 * assertions through value, map, code and message.
 */
package com.elrania.raldatro

import android.Manifest
import android.app.Activity
import android.app.Application
import com.elrania.raldatro.example.Device
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import org.robolectric.Shadows.shadowOf

/** What a promise was settled with. */
class Settled : Promise {
  /**
   * Fields are volatile because background workers settle promises while the test thread polls
   * done.
   */
  @Volatile var done = false
  @Volatile var value: Any? = null
  @Volatile var code: String? = null
  @Volatile var message: String? = null

  override fun resolve(value: Any?) {
    // A second settle throws, so a module that both resolves and rejects one promise fails the
    // test.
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

  /**
   * Casts the resolved value; throws ClassCastException when the promise was rejected or resolved
   * with something else.
   */
  @Suppress("UNCHECKED_CAST")
  val map: Map<String, Any?> get() = value as Map<String, Any?>
}

/**
 * Default GPS policy, revision 1 and 20 m accuracy; tests derive stricter or invalid policies with
 * the + operator.
 */
val POLICY = mapOf<String, Any?>("revision" to 1.0, "maxAccuracyMeters" to 20.0, "source" to "default")

/** The host's part, as the React Native app does it: one module on the example's Robolectric phone. */
class ModuleHost<M : Module>(val module: M, grant: Boolean = true) {
  val device = Device()
  val application: Application = device.application
  val activity: Activity = device.activity
  // Every event the module sends, in order, as name and body; the AppContext callback below
  // appends to it.
  val events = mutableListOf<Pair<String, Map<String, Any?>?>>()
  val definition = module.load(AppContext(application, activity) { _, name, body -> events += name to body })

  init {
    // Precise location is granted by default; grant = false tests start without it.
    if (grant) shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
  }

  // Calls a module function by name and idles once, so promises settled on the main looper are
  // done on return.
  fun call(name: String, vararg args: Any?): Settled {
    val promise = Settled()
    definition.call(name, args.toList(), promise)
    idle()
    return promise
  }

  /** Waits for a promise that a background worker settles. */
  fun await(promise: Settled): Settled {
    // Fails after 30 s instead of hanging when a worker never settles.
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

  fun idle(milliseconds: Long = 0) = device.idle(milliseconds)

  fun fix(latitude: Double = 48.2, longitude: Double = 16.37, accuracy: Float = 4f, speed: Float? = null) =
    device.fix(latitude, longitude, accuracy, speed)

  /** Opens the app on Record and warms GPS up to ready with one fix a second. */
  fun readyGps(policy: Map<String, Any?> = POLICY) {
    post("OnActivityEntersForeground")
    // check() fails fast if the promise was not settled during the call's idle.
    check(call("setRecordVisibleAsync", true).done)
    check(call("startWarmupAsync", policy).done)
    repeat(4) {
      fix()
      idle(1_000)
    }
  }

  fun motion(steps: Int, idle: Boolean = true) = device.motion(steps, idle = idle)

  // Bodies of every captured event with that name, in send order; nulls are kept.
  fun events(name: String) = events.filter { it.first == name }.map { it.second }

  fun addPhoneSensors(vararg types: Int = Device.MOTION_SENSORS) = device.addMotionSensors(*types)
}
