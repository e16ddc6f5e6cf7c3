/*
 * Chooses the measurement source: the connected device normally, or the device captured when
 * recording started, until finish.
 */
package com.elrania.raldatro.sensors

internal class MeasurementRouting<T> {
    @Volatile private var connected: T? = null
    @Volatile private var captured: T? = null
    @Volatile var recording = false
        private set

    val source: T? get() = if (recording) captured else connected

    fun connected(device: T?) {
        connected = device
    }

    fun start(prepared: T?) {
        // Starting while already recording throws IllegalStateException.
        check(!recording)
        captured = prepared
        recording = true
    }

    fun finish() {
        recording = false
        captured = null
    }
}
