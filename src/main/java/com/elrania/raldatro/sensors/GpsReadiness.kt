/*
 * Decides whether GPS is ready by tracking a streak of accurate, fresh fixes against a GpsPolicy.
 * observe filters each fix, stores it in a bounded history and passes it to qualify, which extends
 * or restarts the streak. refresh ends the streak once the newest measurement is older than the
 * policy's fix age. isReady compares the streak's count and time span with the policy, and state
 * and preparation report from it. reset sets the session start that earlier measurements are
 * rejected against.
 */
package com.elrania.raldatro.sensors

internal class GpsReadiness(initialPolicy: GpsPolicy) {
  private data class Fix(
    val measuredMs: Double,
    val receivedMs: Double,
    val accuracy: Double?,
    val valid: Boolean,
  )

  companion object {
    const val MAX_FIX_AGE_MS = 2_000.0
    const val MAX_FIX_GAP_MS = 2_000.0
    const val REQUIRED_DURATION_MS = 3_000.0
    const val REQUIRED_FIX_COUNT = 3
    private const val HISTORY_MS = 10_000.0
    private const val MAX_RECENT_FIXES = 128
  }

  /**
   * Accepted fixes, oldest first, kept so a threshold change can be replayed through qualify.
   */
  private val recent = ArrayList<Fix>()
  private var sessionStartedMs = 0.0
  private var latestMeasurementMs: Double? = null
  /**
   * Measured times of the first and latest fix in the current streak; both null when no streak
   * runs.
   */
  private var firstQualifyingMs: Double? = null
  private var lastQualifyingMs: Double? = null
  var qualifyingFixCount = 0
    private set
  var accuracyMeters: Double? = null
    private set
  var policy = initialPolicy
    private set

  fun reset(nowMs: Double) {
    recent.clear()
    sessionStartedMs = nowMs
    latestMeasurementMs = null
    accuracyMeters = null
    clearQualification()
  }

  fun updatePolicy(value: GpsPolicy, nowMs: Double) {
    // Differences beyond revision, source and fingerprint mean the thresholds changed.
    val changedIdentity = policy.copy(
      revision = value.revision,
      source = value.source,
      configurationFingerprint = value.configurationFingerprint,
    ) != value
    // The comparison above needs the old policy, so it must run before this assignment.
    policy = value
    if (changedIdentity) {
      trimHistory(nowMs)
      clearQualification()
      // Replaying in order rebuilds the streak as the new thresholds would have judged it.
      recent.forEach(::qualify)
    }
    refresh(nowMs)
  }

  private fun trimHistory(nowMs: Double) {
    // For example, thresholds of 3000, 2000 and 2000 ms give 7000, so 10 s is kept; at most 128
    // fixes remain either way.
    val retention = maxOf(
      HISTORY_MS,
      policy.requiredDurationMs + policy.maxFixAgeMs + policy.maxFixGapMs,
    )
    while (
      recent.isNotEmpty() &&
      (recent.size > MAX_RECENT_FIXES || nowMs - recent.first().receivedMs > retention)
    ) recent.removeAt(0)
  }

  private fun clearQualification() {
    qualifyingFixCount = 0
    firstQualifyingMs = null
    lastQualifyingMs = null
  }

  fun observe(measuredMs: Double, nowMs: Double, accuracy: Double?, validCoordinates: Boolean): Boolean {
    refresh(nowMs)
    // Non-finite or future timestamps invalidate the collected history.
    if (!measuredMs.isFinite() || measuredMs > nowMs) {
      recent.clear()
      clearQualification()
      return false
    }
    // Early, repeated or out-of-order timestamps are dropped without touching the streak.
    if (
      measuredMs < sessionStartedMs ||
      latestMeasurementMs?.let { measuredMs <= it } == true
    ) return false
    latestMeasurementMs = measuredMs
    // Negative or non-finite accuracy becomes null, which qualify treats as failing.
    accuracyMeters = accuracy?.takeIf(Double::isFinite)?.takeIf { it >= 0.0 }
    val fix = Fix(measuredMs, nowMs, accuracyMeters, validCoordinates)
    recent.add(fix)
    trimHistory(nowMs)
    qualify(fix)
    return true
  }

  private fun qualify(fix: Fix) {
    // Any failing fix ends the streak rather than being skipped.
    if (
      !fix.valid ||
      fix.accuracy == null ||
      fix.accuracy > policy.maxAccuracyMeters ||
      fix.receivedMs - fix.measuredMs > policy.maxFixAgeMs
    ) {
      clearQualification()
      return
    }
    // A measurement gap beyond maxFixGapMs, or a late receipt, starts a new streak with this fix
    // first.
    lastQualifyingMs?.let { previous ->
      if (fix.measuredMs - previous > policy.maxFixGapMs || fix.receivedMs - previous > policy.maxFixAgeMs) {
        clearQualification()
      }
    }
    if (firstQualifyingMs == null) firstQualifyingMs = fix.measuredMs
    lastQualifyingMs = fix.measuredMs
    qualifyingFixCount += 1
  }

  fun refresh(nowMs: Double) {
    // Readiness lapses when fixes stop arriving, even with no failing fix.
    if (latestMeasurementMs?.let { nowMs - it > policy.maxFixAgeMs } == true) clearQualification()
  }

  fun ageMs(nowMs: Double): Double? = latestMeasurementMs?.let { maxOf(0.0, nowMs - it) }

  /**
   * Fixes at 0, 1500 and 3000 ms give 3000; a single fix gives 0.
   */
  fun durationMs(): Double {
    val first = firstQualifyingMs
    val last = lastQualifyingMs
    return if (first != null && last != null) last - first else 0.0
  }

  fun isReady(nowMs: Double): Boolean {
    refresh(nowMs)
    return qualifyingFixCount >= policy.requiredFixCount && durationMs() >= policy.requiredDurationMs
  }

  fun state(nowMs: Double): String =
    when {
      isReady(nowMs) -> "ready"
      latestMeasurementMs == null -> "preparing"
      qualifyingFixCount > 0 -> "preparing"
      else -> "weak"
    }

  fun preparation(nowMs: Double): Map<String, Any?> {
    // Throws IllegalStateException unless ready.
    check(isReady(nowMs)) { "GPS is not ready." }
    return mapOf(
      "policyRevision" to policy.revision,
      "policySource" to policy.source,
      "maxAccuracyMeters" to policy.maxAccuracyMeters,
      "requiredFixCount" to policy.requiredFixCount,
      "requiredDurationMs" to policy.requiredDurationMs,
      "maxFixAgeMs" to policy.maxFixAgeMs,
      "maxFixGapMs" to policy.maxFixGapMs,
      "configurationFingerprint" to policy.configurationFingerprint,
      "startAccuracyMeters" to accuracyMeters,
      "fixAgeMs" to ageMs(nowMs),
      "qualifyingFixCount" to qualifyingFixCount,
      "qualifyingDurationMs" to durationMs(),
    )
  }
}
