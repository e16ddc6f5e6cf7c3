/*
 * Pairs each buffered attitude quaternion with readings from every MountVector stream, linearly
 * interpolated to the attitude's timestamp, and emits the matches as SynchronizedMountMotion.
 * addVector and addAttitude validate samples and buffer them in time order. drain then consumes
 * queued attitudes from the front: it discards stale or unmatchable ones and stops at the first
 * attitude that some vector stream has not yet reached. With fixedCadence, attitudes are first
 * resampled onto a grid stepped by RawImuSynchronizer.FRAME_INTERVAL_NANOS. Counters record each
 * kind of discard, and clear leaves them untouched.
 */
package com.elrania.raldatro.sensors

import kotlin.math.sqrt

internal class MountMotionSynchronizer(private val fixedCadence: Boolean = false) {
  private data class VectorSample(val timestampNanos: Long, val values: List<Double>)
  private data class Attitude(val timestampNanos: Long, val receivedNanos: Long, val quaternion: List<Double>)
  private data class Interpolation(
    val values: List<Double>? = null,
    val waiting: Boolean = false,
    val timestampBeforeNanos: Long? = null,
    val timestampAfterNanos: Long? = null,
  )

  private val vectors = MountVector.values().associateWith { mutableListOf<VectorSample>() }
  private val attitudes = mutableListOf<Attitude>()
  private var lastAttitudeNanos = Long.MIN_VALUE
  private var previousAttitude: Attitude? = null
  private var nextFrameNanos = Long.MIN_VALUE
  var waitingFor: List<String> = emptyList()
    private set
  var droppedCount = 0L
    private set
  var expiredAttitudes = 0L
    private set
  var oversizedBrackets = 0L
    private set
  var missingLowerBrackets = 0L
    private set
  val pendingAttitudes: Int get() = attitudes.size

  fun addVector(kind: MountVector, timestampNanos: Long, values: List<Double>) {
    if (values.size != 3 || values.any { !it.isFinite() }) { droppedCount += 1; return }
    val history = vectors.getValue(kind)
    if (history.isNotEmpty() && timestampNanos <= history.last().timestampNanos) { droppedCount += 1; return }
    history += VectorSample(timestampNanos, values.toList())
    // Trims from the front while more than 128 samples remain. It also trims while more than two
    // remain and the second-oldest is over 600 ms older than the newest. Testing history[1] keeps
    // one sample older than the window, so a timestamp near the window's edge still has a lower
    // bracket.
    while (history.size > MAX_VECTOR_SAMPLES || history.size > 2 && timestampNanos - history[1].timestampNanos > HISTORY_NANOS) history.removeAt(0)
  }

  fun addAttitude(timestampNanos: Long, receivedNanos: Long, quaternion: List<Double>) {
    // Rejects timestamps that do not increase, receipt before the timestamp, latency over 500 ms,
    // and quaternions that are not four finite values.
    if (timestampNanos <= lastAttitudeNanos || receivedNanos < timestampNanos || receivedNanos - timestampNanos > MAX_AGE_NANOS || quaternion.size != 4 || quaternion.any { !it.isFinite() }) { droppedCount += 1; return }
    lastAttitudeNanos = timestampNanos
    if (fixedCadence) {
      // Resample attitudes onto a fixed 20 ms grid by interpolating from the previous sample
      val previous = previousAttitude
      previousAttitude = Attitude(timestampNanos, receivedNanos, quaternion.toList())
      // Restarts the grid at this sample when it is the first or follows a gap over 100 ms, so no
      // frames are interpolated across the gap.
      if (previous == null || timestampNanos - previous.timestampNanos > MAX_BRACKET_NANOS) nextFrameNanos = timestampNanos
      while (nextFrameNanos <= timestampNanos) {
        // Example: previous sample at 0 ms, new sample at 50 ms and a frame at 40 ms give a
        // fraction of 0.8.
        val fraction = if (previous == null || timestampNanos == previous.timestampNanos) 1.0 else (nextFrameNanos - previous.timestampNanos).toDouble() / (timestampNanos - previous.timestampNanos)
        // Flip the new quaternion when it lies in the opposite hemisphere so the interpolation takes the short path
        val sign = if (previous == null) 1 else if (quaternion.indices.sumOf { i -> quaternion[i] * previous.quaternion[i] } < 0) -1 else 1
        val values = if (previous == null) quaternion else quaternion.indices.map { i -> previous.quaternion[i] + (sign * quaternion[i] - previous.quaternion[i]) * fraction }
        val norm = sqrt(values.sumOf { it * it })
        // Normalising restores the unit length that linear blending shortens. Every frame carries
        // the newer sample's receivedNanos.
        attitudes += Attitude(nextFrameNanos, receivedNanos, values.map { it / norm })
        nextFrameNanos += RawImuSynchronizer.FRAME_INTERVAL_NANOS
      }
    } else attitudes += Attitude(timestampNanos, receivedNanos, quaternion.toList())
    // Only the oldest entry is removed per call, even when the loop above added several frames.
    if (attitudes.size > MAX_ATTITUDE_SAMPLES) { attitudes.removeAt(0); droppedCount += 1 }
  }

  fun drain(receivedNanos: Long): List<SynchronizedMountMotion> {
    val result = mutableListOf<SynchronizedMountMotion>()
    waitingFor = emptyList()
    while (attitudes.isNotEmpty()) {
      val attitude = attitudes.first()
      // An attitude expires once it has waited over 100 ms since receipt, or once its timestamp is
      // over 500 ms old. It is counted in both droppedCount and expiredAttitudes.
      if (receivedNanos - attitude.receivedNanos > MAX_WAIT_NANOS || receivedNanos - attitude.timestampNanos > MAX_AGE_NANOS) { attitudes.removeAt(0); droppedCount += 1; expiredAttitudes += 1; continue }
      val values = MountVector.values().map { interpolate(vectors.getValue(it), attitude.timestampNanos) }
      // A null result that is not waiting means there is no lower bracket or the bracket is wider
      // than 100 ms. Later samples cannot repair this, so the attitude is discarded.
      if (values.any { it.values == null && !it.waiting }) { attitudes.removeAt(0); droppedCount += 1; continue }
      // Breaking keeps this attitude and all later ones queued for the next drain.
      if (values.any { it.waiting }) { waitingFor = values.indices.filter { values[it].waiting }.map { MountVector.values()[it].name.lowercase() }; break }
      attitudes.removeAt(0)
      // Only the third kind's bracket timestamps are passed on.
      result += SynchronizedMountMotion(attitude.timestampNanos, attitude.quaternion, values[0].values!!, values[1].values!!, values[2].values!!, values[2].timestampBeforeNanos!!, values[2].timestampAfterNanos!!)
    }
    return result
  }

  fun clear() { vectors.values.forEach { it.clear() }; attitudes.clear(); lastAttitudeNanos = Long.MIN_VALUE; previousAttitude = null; nextFrameNanos = Long.MIN_VALUE }

  private fun interpolate(history: List<VectorSample>, timestamp: Long): Interpolation {
    if (history.isEmpty()) return Interpolation(waiting = true)
    // Returns -1 when this stream has not yet caught up to the attitude, which is reported as
    // waiting.
    val afterIndex = history.indexOfFirst { it.timestampNanos >= timestamp }
    if (afterIndex == -1) return Interpolation(waiting = true)
    val after = history[afterIndex]
    if (after.timestampNanos == timestamp) return Interpolation(after.values, timestampBeforeNanos = after.timestampNanos, timestampAfterNanos = after.timestampNanos)
    // The earliest retained sample is already later than the timestamp, so no earlier sample
    // exists to bracket it.
    if (afterIndex == 0) { missingLowerBrackets += 1; return Interpolation(null) }
    val before = history[afterIndex - 1]
    val span = after.timestampNanos - before.timestampNanos
    if (span > MAX_BRACKET_NANOS) { oversizedBrackets += 1; return Interpolation(null) }
    // Example: before at 10 ms with value 1.0 and after at 30 ms with value 3.0, at timestamp 25
    // ms, give a ratio of 0.75 and a result of 2.5.
    val ratio = (timestamp - before.timestampNanos).toDouble() / span
    return Interpolation(before.values.indices.map { before.values[it] + (after.values[it] - before.values[it]) * ratio }, timestampBeforeNanos = before.timestampNanos, timestampAfterNanos = after.timestampNanos)
  }

  companion object {
    private const val MAX_BRACKET_NANOS = 100_000_000L
    private const val MAX_WAIT_NANOS = 100_000_000L
    private const val MAX_AGE_NANOS = 500_000_000L
    private const val HISTORY_NANOS = 600_000_000L
    private const val MAX_VECTOR_SAMPLES = 128
    private const val MAX_ATTITUDE_SAMPLES = 32
  }
}
