/*
 * Each reason carries the diagnostic text that ClockSyncResult.Ignored reports for an exchange it
 * ignores.
 */
package com.elrania.raldatro.sensors

/** Reasons a clock-sync exchange is ignored. */
enum class ClockSyncIgnoredReason(val diagnostic: String) {
    HOST_TIMESTAMP_ORDER("host_timestamp_order"),
    OBSOLETE_EXCHANGE("obsolete_exchange"),
    ROUND_TRIP_LIMIT("round_trip_limit"),
    DEVICE_TICK_ORDER("device_tick_order"),
    DEVICE_PROCESSING("device_processing")
}
