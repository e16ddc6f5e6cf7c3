package com.elrania.raldatro.sensors

data class GpsPolicy(
    val revision: Long,
    val maxAccuracyMeters: Double,
    val source: String,
    val requiredFixCount: Int = 3,
    val requiredDurationMs: Double = 3_000.0,
    val maxFixAgeMs: Double = 2_000.0,
    val maxFixGapMs: Double = 2_000.0,
    val gracePeriodMs: Double = 300_000.0,
    val configurationFingerprint: String? = null
) {
    companion object {
        fun from(value: Map<String, Any?>): GpsPolicy {
            // Numbers are read as doubles so integer and floating values parse alike.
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
            // Without a readiness map every readiness field takes its default and no fingerprint
            // is required.
            val readiness = value["readiness"] as? Map<String, Any?>
            fun readinessNumber(
                key: String,
                defaultValue: Double,
                minimum: Double,
                maximum: Double
            ): Double {
                // A present readiness map must supply every key; a missing key fails validation
                // instead of defaulting.
                if (readiness == null) return defaultValue
                val parsed = (readiness[key] as? Number)?.toDouble()
                require(
                    parsed != null &&
                        parsed.isFinite() &&
                        parsed in minimum..maximum
                ) { "Invalid GPS readiness parameter: $key" }
                return parsed
            }
            val requiredFixCount = readinessNumber("requiredFixCount", 3.0, 2.0, 10.0)
            // Rejects fractional counts such as 2.5 before toInt would truncate them.
            require(requiredFixCount % 1.0 == 0.0) { "GPS fix count must be an integer." }
            val configurationFingerprint =
                value["configurationFingerprint"] as? String
            require(
                readiness == null ||
                    (configurationFingerprint != null &&
                        Regex("fnv1a32:[0-9a-f]{8}").matches(configurationFingerprint))
            ) { "Missing GPS configuration identity." }
            return GpsPolicy(
                revision = revision.toLong(),
                maxAccuracyMeters = accuracy,
                source = source!!,
                requiredFixCount = requiredFixCount.toInt(),
                requiredDurationMs = readinessNumber("requiredDurationMs", 3_000.0, 1_000.0, 10_000.0),
                maxFixAgeMs = readinessNumber("maxFixAgeMs", 2_000.0, 500.0, 4_000.0),
                maxFixGapMs = readinessNumber("maxFixGapMs", 2_000.0, 500.0, 4_000.0),
                gracePeriodMs = readinessNumber("gracePeriodMs", 300_000.0, 30_000.0, 600_000.0),
                configurationFingerprint = configurationFingerprint
            )
        }
    }
}
