/*
 * Picks the Android sensor types that a capture policy needs and registers them through a function
 * the caller supplies.
 */
package com.elrania.raldatro.sensors

import android.hardware.Sensor

internal object MountSensorRegistration {
    private val raw =
        listOf(
            Sensor.TYPE_ACCELEROMETER,
            Sensor.TYPE_GYROSCOPE,
        )

    private val fused =
        listOf(
            Sensor.TYPE_GAME_ROTATION_VECTOR,
            Sensor.TYPE_GRAVITY,
        )

    /**
     * Raw IMU mode needs only the accelerometer and gyroscope. Otherwise the fused sensors come
     * first, then the raw ones.
     */
    fun required(policy: MotionCapturePolicy): List<Int> =
        if (policy.usesRawImu) raw
        else fused + raw

    fun register(
        policy: MotionCapturePolicy,
        register: (Int) -> Boolean,
    ) {
        // The first registration that returns false throws, so the sensors after it are not
        // attempted.
        required(policy).forEach { sensor ->
            check(register(sensor)) { "The required mounting sensors could not start." }
        }

        // In raw IMU mode the fused sensors are optional extras.
        if (policy.usesRawImu) {
            // A false result or an exception here is ignored.
            fused.forEach { sensor ->
                try {
                    register(sensor)
                } catch (e: Exception) {
                }
            }
        }
    }

}
