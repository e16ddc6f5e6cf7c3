/*
 * Adapts a session's timestamp method into a one-argument function that takes a Long and yields a
 * Double.
 */
package com.elrania.raldatro.sensors

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

// Bound reference to MotionSourceSession.timestamp on the given session.
internal class GnssTimestampReference(
    private val session: MotionSourceSession,
) : FunctionReferenceImpl(
    1,
    session,
    MotionSourceSession::class.java,
    "timestamp",
    "timestamp(J)D",
    0,
),
    Function1<Long, Any?> {
    /**
     * Forwards each call straight to the captured session's timestamp.
     */
    override fun invoke(p1: Long): Double = session.timestamp(p1)
}
