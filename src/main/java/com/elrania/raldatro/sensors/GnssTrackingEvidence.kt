/*
 * Records GNSS tracking evidence: a nullable full-tracking flag, an automatic gain control status
 * and per-signal AGC readings. It can make a size-capped copy and convert itself to plain maps for
 * reporting.
 */
package com.elrania.raldatro.sensors

data class GnssTrackingEvidence(
    val fullTracking: Boolean?,
    val automaticGainControlStatus: String,
    val automaticGainControls: List<GnssAgcEvidence>,
    val droppedAutomaticGainControls: Int = 0
) {
    /**
     * Caps the AGC list at 32 and adds the surplus to any earlier dropped count, so 40 readings
     * with 3 already dropped give 32 readings and 11 dropped.
     */
    fun bounded(): GnssTrackingEvidence {
        val maximum = 32
        return copy(
            automaticGainControls = automaticGainControls.take(maximum),
            droppedAutomaticGainControls = droppedAutomaticGainControls +
                maxOf(automaticGainControls.size - maximum, 0)
        )
    }

    fun toMap(): Map<String, Any?> = mapOf(
        "fullTracking" to fullTracking,
        "automaticGainControlStatus" to automaticGainControlStatus,
        "droppedAutomaticGainControls" to droppedAutomaticGainControls,
        "automaticGainControls" to automaticGainControls.map { item ->
            mapOf(
                "constellationType" to item.constellationType,
                "carrierFrequencyHz" to item.carrierFrequencyHz,
                "levelDb" to item.levelDb
            )
        }
    )
}
