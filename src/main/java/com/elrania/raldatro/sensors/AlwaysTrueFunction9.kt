/*
 * Always returns true; the array's contents and size have no effect.
 */
package com.elrania.raldatro.sensors

import kotlin.jvm.functions.Function1

class AlwaysTrueFunction9 : Function1<Array<Any?>, Any> {
    override fun invoke(array: Array<Any?>): Any = true
}
