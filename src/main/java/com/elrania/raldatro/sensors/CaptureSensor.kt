package com.elrania.raldatro.sensors

/** Capture sensor families with their wire names and value dimensions. */
enum class CaptureSensor(val wireName: String, val dimensions: Int) {
    /**
     * Attitude has four values rather than three, so consumers must size buffers from dimensions.
     */
    ACCELEROMETER("accelerometer", 3),
    GRAVITY("gravity", 3),
    GYROSCOPE("gyroscope", 3),
    ATTITUDE("attitude", 4)
}
