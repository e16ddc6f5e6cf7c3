/*
 * Names two inertial vector kinds: acceleration and rotation rate.
 */
package com.elrania.raldatro.sensors

enum class ImuVector {
    ACCELERATION,
    ROTATION_RATE,
}
