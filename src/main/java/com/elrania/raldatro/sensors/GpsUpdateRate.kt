/*
 * Estimates the GPS update rate from the timestamps of recent valid fixes. observe accepts only
 * fresh, strictly increasing timestamps inside the session and keeps those from the last 5 s, at
 * most 512. rateHz derives the rate from their span, returning null while data is stale or too
 * thin.
 */
package com.elrania.raldatro.sensors

import java.util.ArrayDeque

internal class GpsUpdateRate {
  companion object {
    private const val WINDOW_MS = 5_000.0
    private const val MAX_FIX_AGE_MS = 2_000.0
    private const val MIN_SPAN_MS = 1_000.0
    private const val MAX_MEASUREMENTS = 512
  }

  private val measurements = ArrayDeque<Double>()
  private var sessionStartedMs = 0.0
  private var latestMeasurementMs: Double? = null

  fun reset(nowMs: Double) {
    sessionStartedMs = nowMs
    latestMeasurementMs = null
    measurements.clear()
  }

  fun observe(measuredMs: Double, nowMs: Double, validCoordinates: Boolean) {
    // A gap over 2 s since the previous fix restarts the window, so a pause does not drag the rate
    // down.
    latestMeasurementMs?.let { if (nowMs - it > MAX_FIX_AGE_MS) measurements.clear() }
    if (
      !validCoordinates ||
      !measuredMs.isFinite() ||
      !nowMs.isFinite() ||
      measuredMs < sessionStartedMs ||
      measuredMs > nowMs ||
      nowMs - measuredMs > MAX_FIX_AGE_MS ||
      latestMeasurementMs?.let { measuredMs <= it } == true
    ) return
    latestMeasurementMs = measuredMs
    measurements.addLast(measuredMs)
    while (
      measurements.peekFirst()?.let { it < measuredMs - WINDOW_MS } == true ||
      measurements.size > MAX_MEASUREMENTS
    ) measurements.removeFirst()
  }

  fun rateHz(nowMs: Double): Double? {
    val latest = latestMeasurementMs ?: return null
    if (!nowMs.isFinite() || nowMs < latest) return null
    // Clearing here means later calls also start a fresh window.
    if (nowMs - latest > MAX_FIX_AGE_MS) {
      measurements.clear()
      return null
    }
    if (measurements.size < 2) return null
    val first = measurements.peekFirst() ?: return null
    val last = measurements.peekLast() ?: return null
    val span = last - first
    if (span < MIN_SPAN_MS) return null
    // Counts intervals, not fixes: six timestamps spanning 2500 ms give 5 * 1000 / 2500 = 2 Hz.
    return (measurements.size - 1) * 1_000.0 / span
  }
}
