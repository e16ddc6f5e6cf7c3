/*
 * Each failure pairs a stop message with whether it invalidates the mount; location does not.
 */
package com.elrania.raldatro.sensors

internal enum class MountWatchdogFailure(
    val invalidatesMount: Boolean,
    val message: String,
) {
    LOCATION(
        invalidatesMount = false,
        message = "Recording stopped because location updates stopped responding.",
    ),
}
