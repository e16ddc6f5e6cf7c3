/*
 * Carries a reason and an unsupported flag when GNSS tracking registration is refused.
 */
package com.elrania.raldatro.sensors

internal class GnssTrackingUnavailable(
    val reason: String,
    val unsupported: Boolean = false
) : RuntimeException(reason)
