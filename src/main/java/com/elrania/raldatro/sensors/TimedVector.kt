/*
 * Pairs a list of values with a timestamp in nanoseconds.
 */
package com.elrania.raldatro.sensors

data class TimedVector(
    val nanos: Long,
    val values: List<Double>,
)
