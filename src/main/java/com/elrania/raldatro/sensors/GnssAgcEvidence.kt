/*
 * Holds one automatic gain control reading for a constellation and carrier frequency.
 */
package com.elrania.raldatro.sensors

data class GnssAgcEvidence(
    val constellationType: Int,
    val carrierFrequencyHz: Double,
    val levelDb: Double
)
