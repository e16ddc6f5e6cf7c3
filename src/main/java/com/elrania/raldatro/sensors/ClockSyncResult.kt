/*
 * Outcome of one clock-sync exchange. Ignored takes its reason from the cause's diagnostic, and
 * Invalidated always reports conflicting_bounds.
 */
package com.elrania.raldatro.sensors

sealed class ClockSyncResult(val outcome: String, val reason: String?) {
    data object Accepted : ClockSyncResult("accepted", null)

    data class Ignored(val cause: ClockSyncIgnoredReason) :
        ClockSyncResult("ignored", cause.diagnostic)

    data object Invalidated : ClockSyncResult("invalidated", "conflicting_bounds")
}
