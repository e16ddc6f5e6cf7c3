/*
 * Builds a GPS policy from an untyped map and throws IllegalArgumentException on the first invalid
 * field. Revision, accuracy and source are required. The readiness block is optional: without it,
 * every readiness value takes its default and no fingerprint is needed. With it, each readiness
 * key must be a finite number inside its own range.
 */
package com.elrania.raldatro.sensors

data class GpsPolicy(
    val revision: Long,
    val maxAccuracyMeters: Double,
    val source: String,
    val requiredFixCount: Int = GpsReadiness.REQUIRED_FIX_COUNT,
    val requiredDurationMs: Double = GpsReadiness.REQUIRED_DURATION_MS,
    val maxFixAgeMs: Double = GpsReadiness.MAX_FIX_AGE_MS,
    val maxFixGapMs: Double = GpsReadiness.MAX_FIX_GAP_MS,
    val gracePeriodMs: Double = GpsGraceLease.GRACE_MS,
    val configurationFingerprint: String? = null
) {
    companion object {
        fun from(value: Map<String, Any?>): GpsPolicy {
            val revision = (value["revision"] as? Number)?.toDouble()
            val accuracy = (value["maxAccuracyMeters"] as? Number)?.toDouble()
            val source = value["source"] as? String
            require(
                revision != null &&
                    revision.isFinite() &&
                    revision >= 0.0 &&
                    revision <= 9_007_199_254_740_991.0 &&
                    revision % 1.0 == 0.0
            ) { "Invalid GPS policy revision." }
            require(accuracy != null && accuracy.isFinite() && accuracy in 1.0..1_000.0) {
                "GPS accuracy must be between 1 and 1000 metres."
            }
            require(source in setOf("server", "cache", "default")) { "Invalid GPS policy source." }
            // The cast is unchecked: any map passes whatever its key types are, and a non-map
            // value counts as absent.
            val readiness = value["readiness"] as? Map<String, Any?>
            fun readinessNumber(
                key: String,
                defaultValue: Double,
                minimum: Double,
                maximum: Double
            ): Double {
                // Defaults skip the range check, so with no readiness map the constant is returned
                // as is.
                if (readiness == null) return defaultValue
                val parsed = (readiness[key] as? Number)?.toDouble()
                require(
                    parsed != null &&
                        parsed.isFinite() &&
                        parsed in minimum..maximum
                ) { "Invalid GPS readiness parameter: $key" }
                return parsed
            }
            val requiredFixCount = readinessNumber("requiredFixCount", GpsReadiness.REQUIRED_FIX_COUNT.toDouble(), 2.0, 10.0)
            // A fraction such as 3.5 passes the range check but fails here; 4.0 becomes 4.
            require(requiredFixCount % 1.0 == 0.0) { "GPS fix count must be an integer." }
            val configurationFingerprint =
                value["configurationFingerprint"] as? String
            // A readiness map needs a fingerprint of the form "fnv1a32:" followed by exactly eight
            // lowercase hex digits.
            require(
                readiness == null ||
                    (configurationFingerprint != null &&
                        Regex("fnv1a32:[0-9a-f]{8}").matches(configurationFingerprint))
            ) { "Missing GPS configuration identity." }
            // The remaining readiness values are checked here, so a bad duration, age, gap or
            // grace period also throws. The source is non-null because the set check above
            // excludes null.
            return GpsPolicy(
                revision = revision.toLong(),
                maxAccuracyMeters = accuracy,
                source = source!!,
                requiredFixCount = requiredFixCount.toInt(),
                requiredDurationMs = readinessNumber("requiredDurationMs", GpsReadiness.REQUIRED_DURATION_MS, 1_000.0, 10_000.0),
                maxFixAgeMs = readinessNumber("maxFixAgeMs", GpsReadiness.MAX_FIX_AGE_MS, 500.0, 4_000.0),
                maxFixGapMs = readinessNumber("maxFixGapMs", GpsReadiness.MAX_FIX_GAP_MS, 500.0, 4_000.0),
                gracePeriodMs = readinessNumber("gracePeriodMs", GpsGraceLease.GRACE_MS, 30_000.0, 600_000.0),
                configurationFingerprint = configurationFingerprint
            )
        }
    }
}
