/*
 * A fixed set of three vector kinds that carry no data of their own.
 */
package com.elrania.raldatro.sensors

internal enum class MountVector {
    ACCELERATION,
    GRAVITY,
    ROTATION_RATE,
}
