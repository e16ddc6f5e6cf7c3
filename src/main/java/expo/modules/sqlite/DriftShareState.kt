/*
 * Holds at most one pending job with a fresh code counting up from 30,000. Take, finish, or resume
 * after leave returns the job once and clears it, and begin requires it to be cleared first.
 */
package expo.modules.sqlite

class DriftShareState<T> {
  data class Pending<T>(
    val job: String,
    val code: Int,
    val value: T,
    var left: Boolean = false
  )

  var pending: Pending<T>? = null
    private set

  private var sequence = 30_000

  fun begin(job: String, value: T): Pending<T> {
    check(pending == null) { "Close the current Android share menu before sharing again." }
    check(sequence < 60_000) { "Reopen Raldatro before sharing again." }
    return Pending(job, sequence++, value).also { pending = it }
  }

  fun leave() {
    pending?.left = true
  }

  fun resume(): Pending<T>? {
    // Returns null and keeps the job unless leave has marked it.
    val hidden = pending?.left == true
    return if (hidden) take(pending!!.code) else null
  }

  fun take(code: Int): Pending<T>? =
    pending?.takeIf {
      it.code == code
    }?.also {
      pending = null
    }

  fun finish(job: String): Pending<T>? =
    pending?.takeIf { it.job == job }?.let { take(it.code) }
}
