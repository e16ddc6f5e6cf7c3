/*
 * Turns an untyped map into a validated MotionCapturePolicy, throwing on missing flags, cylinder
 * counts outside 0..12 and unknown estimators; the derived flags tell which estimators read raw
 * IMU data.
 */
package com.elrania.raldatro.sensors

data class MotionCapturePolicy(
    val filtered: Boolean = true,
    val recordRaw: Boolean = false,
    val engineCylinders: Int = 0,
    val estimator: String = "platform"
) {
    val usesRawImu: Boolean get() = estimator == "raldatro" || estimator == "fallback"
    val usesImuFallback: Boolean get() = estimator == "fallback"

    companion object {
        fun from(values: Map<String, Any?>): MotionCapturePolicy {
            fun required(name: String, message: String): Boolean =
                values[name] as? Boolean ?: error(message)
            fun optionalCylinders(): Int =
                (values["engineCylinders"] as? Number)?.toInt() ?: 0
            val filtered = required("filtered", "Choose filtered or legacy sensors.")
            val recordRaw = required("recordRaw", "Choose raw sensor recording.")
            val cylinders = optionalCylinders()
            require(cylinders in 0..12) { "Invalid cylinder count." }
            val estimator = values["estimator"] ?: "platform"
            // Non-String values never match, so the cast below only sees one of these names.
            require(estimator == "platform" || estimator == "raldatro" || estimator == "fallback") {
                "Invalid motion estimator."
            }
            return MotionCapturePolicy(
                filtered = filtered,
                recordRaw = recordRaw,
                engineCylinders = cylinders,
                estimator = estimator as String
            )
        }
    }
}
