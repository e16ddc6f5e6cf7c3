// Stand-in for the Expo/React Native host: the module definition DSL and what the host calls
// through it. Arguments arrive as JavaScript values (numbers as Double) and are converted to the
// declared parameter types; a trailing Promise parameter means the body settles it.
package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlin.reflect.KClass
import kotlin.reflect.KType
import kotlin.reflect.typeOf

class OnActivityResultPayload(val requestCode: Int, val resultCode: Int, val data: Intent?)

class AsyncFunctionComponent internal constructor(
  private val types: List<KType>,
  private val body: (Array<Any?>, Promise?) -> Any?,
) {
  private var queue: Queues? = null

  fun runOnQueue(queue: Queues): AsyncFunctionComponent = also { this.queue = queue }

  internal fun call(args: List<Any?>, promise: Promise) {
    val run = {
      try {
        val takesPromise = types.lastOrNull()?.classifier == Promise::class
        val declared = if (takesPromise) types.dropLast(1) else types
        require(args.size == declared.size) { "Expected ${declared.size} arguments, received ${args.size}." }
        val converted = declared.mapIndexed { index, type -> convert(args[index], type) }.toTypedArray()
        val result = body(converted, promise.takeIf { takesPromise })
        if (!takesPromise) promise.resolve(result.takeUnless { it == Unit })
      } catch (exception: Exception) {
        promise.reject("ERR_UNEXPECTED", exception.message, exception)
      }
    }
    // Only MAIN moves the body onto the main looper, and any other call runs on the caller's
    // thread, whereas Expo runs async functions off the main thread by default.
    if (queue == Queues.MAIN && Looper.myLooper() != Looper.getMainLooper()) {
      Handler(Looper.getMainLooper()).post(run)
    } else {
      run()
    }
  }

  private fun convert(value: Any?, type: KType): Any? {
    if (value == null) {
      require(type.isMarkedNullable) { "A required argument is missing." }
      return null
    }
    // Only Int, Long and Double are converted, and every other value passes through as received,
    // whereas Expo's converters also build records, enums and collections.
    return when (type.classifier as? KClass<*>) {
      Int::class -> (value as Number).toInt()
      Long::class -> (value as Number).toLong()
      Double::class -> (value as Number).toDouble()
      else -> value
    }
  }
}

class ModuleDefinitionData internal constructor() {
  var name = ""
    internal set
  val events = mutableListOf<String>()
  internal val functions = mutableMapOf<String, AsyncFunctionComponent>()
  internal val listeners = mutableMapOf<String, MutableList<(Any?) -> Unit>>()

  /** Calls a function by name; a synchronous function settles the promise with its result. */
  fun call(function: String, args: List<Any?>, promise: Promise) {
    val component = functions[function] ?: throw IllegalArgumentException("No function $function in $name.")
    component.call(args, promise)
  }

  /**
   * Hands a host event (OnActivityEntersForeground, …) to the module; OnActivityResult takes a
   * Pair of the activity and its OnActivityResultPayload.
   */
  fun post(event: String, payload: Any? = null) {
    listeners[event]?.forEach { it(payload) }
  }
}

class ModuleDefinitionBuilder internal constructor() {
  @PublishedApi internal val data = ModuleDefinitionData()

  fun Name(name: String) {
    data.name = name
  }

  fun Events(vararg names: String) {
    data.events.addAll(names)
  }

  @PublishedApi internal fun add(name: String, types: List<KType>, body: (Array<Any?>, Promise?) -> Any?) =
    AsyncFunctionComponent(types, body).also { data.functions[name] = it }

  // The functions without arguments are not generic, so a lambda without parameters picks them.
  fun Function(name: String, body: () -> Any?) {
    // Functions here are called through a promise like async ones, whereas Expo hands a
    // synchronous function's result straight back to JavaScript.
    add(name, emptyList()) { _, _ -> body() }
  }

  inline fun <reified P0, R> Function(name: String, crossinline body: (P0) -> R) {
    add(name, listOf(typeOf<P0>())) { args, promise -> body(arg(args, 0, promise)) }
  }

  inline fun <reified P0, reified P1, R> Function(name: String, crossinline body: (P0, P1) -> R) {
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { args, promise -> body(arg(args, 0, promise), arg(args, 1, promise)) }
  }

  fun AsyncFunction(name: String, body: () -> Any?): AsyncFunctionComponent =
    add(name, emptyList()) { _, _ -> body() }

  inline fun <reified P0, R> AsyncFunction(name: String, crossinline body: (P0) -> R): AsyncFunctionComponent =
    add(name, listOf(typeOf<P0>())) { args, promise -> body(arg(args, 0, promise)) }

  inline fun <reified P0, reified P1, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1) -> R,
  ): AsyncFunctionComponent =
    add(name, listOf(typeOf<P0>(), typeOf<P1>())) { args, promise ->
      body(arg(args, 0, promise), arg(args, 1, promise))
    }

  /**
   * These overloads end at three parameters, where Expo offers more.
   */
  inline fun <reified P0, reified P1, reified P2, R> AsyncFunction(
    name: String,
    crossinline body: (P0, P1, P2) -> R,
  ): AsyncFunctionComponent =
    add(name, listOf(typeOf<P0>(), typeOf<P1>(), typeOf<P2>())) { args, promise ->
      body(arg(args, 0, promise), arg(args, 1, promise), arg(args, 2, promise))
    }

  /** The converted argument at [index], or the promise where the parameter list ends in one. */
  @PublishedApi internal fun <T> arg(args: Array<Any?>, index: Int, promise: Promise?): T {
    @Suppress("UNCHECKED_CAST")
    return (if (index < args.size) args[index] else promise) as T
  }

  private fun on(event: String, body: (Any?) -> Unit) {
    data.listeners.getOrPut(event) { mutableListOf() }.add(body)
  }

  fun OnActivityEntersForeground(body: () -> Unit) = on("OnActivityEntersForeground") { body() }

  fun OnActivityEntersBackground(body: () -> Unit) = on("OnActivityEntersBackground") { body() }

  fun OnActivityDestroys(body: () -> Unit) = on("OnActivityDestroys") { body() }

  fun OnDestroy(body: () -> Unit) = on("OnDestroy") { body() }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) =
    on("OnActivityResult") { payload ->
      val (activity, result) = payload as Pair<*, *>
      body(activity as Activity, result as OnActivityResultPayload)
    }
}

@Suppress("FunctionName")
fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(block).data
