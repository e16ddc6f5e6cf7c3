/*
 * Carries one raw IMU sample at timestampNanos with acceleration, rotation rate and two
 * rotation-rate timestamps. The reference gravity and quaternion default to null.
 */
package com.elrania.raldatro.sensors

data class SynchronizedRawImu(
    val timestampNanos: Long,
    val acceleration: List<Double>,
    val rotationRate: List<Double>,
    val rotationRateTimestampBeforeNanos: Long,
    val rotationRateTimestampAfterNanos: Long,
    val referenceGravity: List<Double>? = null,
    val referenceQuaternion: List<Double>? = null,
)
