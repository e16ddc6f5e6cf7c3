/*
 * Declares the lifecycle, polling and diagnostics contract of a motion source, plus a default
 * conversion of sensor nanoseconds to epoch milliseconds.
 */
package com.elrania.raldatro.sensors

interface MotionSourceSession {
    val id: String
    val policy: MotionCapturePolicy
    val hasMotion: Boolean
    val lastMotionNanos: Long
    val originNanos: Long
    val epochMs: Double
    val droppedInputCount: Long
    val synchronizerDroppedCount: Long

    fun start()
    fun stop()
    fun flushIncomplete(now: Long)
    fun pollIncomplete(now: Long)
    fun health(now: Long): Map<String, Any?>
    fun setRawDiagnostics(enabled: Boolean)
    fun resetDiagnosticCapture(minimumNanos: Long)
    /**
     * With originNanos 1_000_000_000 and nanos 1_500_000_000 this returns epochMs + 500.0.
     */
    fun timestamp(nanos: Long): Double = epochMs + (nanos - originNanos) / 1_000_000.0
}
