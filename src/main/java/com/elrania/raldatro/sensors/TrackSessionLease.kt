/*
 * Keeps a session lease against a millisecond clock that the caller supplies. arm sets a one-hour
 * deadline. leave starts a five-minute background deadline, and enter ends that background stay,
 * clearing the whole lease if either deadline has passed. valid and backgroundRemainingMs check
 * both deadlines.
 */
package com.elrania.raldatro.sensors

import kotlin.math.max
import kotlin.math.min

class TrackSessionLease {
    private var armedUntilMs: Double? = null
    private var backgroundUntilMs: Double? = null

    fun arm(nowMs: Double) {
        armedUntilMs = nowMs + MAX_SESSION_MS
        backgroundUntilMs = null
    }

    fun clear() {
        armedUntilMs = null
        backgroundUntilMs = null
    }

    fun leave(nowMs: Double) {
        // A second leave during the same background stay does not extend its deadline.
        if (armedUntilMs == null || backgroundUntilMs != null) return
        backgroundUntilMs = nowMs + MAX_BACKGROUND_MS
    }

    fun enter(nowMs: Double): Boolean {
        if (!valid(nowMs)) {
            clear()
            return false
        }
        backgroundUntilMs = null
        return true
    }

    fun valid(nowMs: Double): Boolean {
        val maximum = armedUntilMs ?: return false
        if (nowMs >= maximum) return false
        val background = backgroundUntilMs ?: return true
        return nowMs < background
    }

    fun backgroundRemainingMs(nowMs: Double): Double? {
        val deadline = backgroundUntilMs ?: return null
        // The time left is also capped by the session deadline. For example, armed until 1000,
        // background until 1300 and now 900 gives 100.
        return max(0.0, min(deadline, armedUntilMs ?: deadline) - nowMs)
    }

    companion object {
        const val MAX_SESSION_MS = 60.0 * 60_000.0
        const val MAX_BACKGROUND_MS = 5.0 * 60_000.0
        const val MAX_BACKGROUND_EVENTS = 16_384
    }
}
