/*
 * Carries one motion sample at timestampNanos: a quaternion, acceleration, gravity and
 * rotation-rate lists, plus two rotation-rate timestamps.
 */
package com.elrania.raldatro.sensors

data class SynchronizedMountMotion(
    val timestampNanos: Long,
    val quaternion: List<Double>,
    val acceleration: List<Double>,
    val gravity: List<Double>,
    val rotationRate: List<Double>,
    val rotationRateTimestampBeforeNanos: Long,
    val rotationRateTimestampAfterNanos: Long,
)
