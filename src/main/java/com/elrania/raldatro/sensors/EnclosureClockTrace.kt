/*
 * Writes debug-only JSON log lines that pair one wall-clock reading with two elapsed-realtime
 * readings, so a log reader can relate monotonic nanosecond timestamps to real time. The imu
 * method throttles IMU samples by their receive time and passes the survivors to record. The
 * throttle's last-sample time advances even when record then drops the line because logging is
 * off.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.content.pm.ApplicationInfo
import android.os.Process
import android.os.SystemClock
import android.util.Log
import java.time.Instant
import org.json.JSONObject

class EnclosureClockTrace(context: Context) {
    private val debuggable = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
    private var lastImuAt = 0L

    fun record(event: String, fields: Map<String, Any?>) {
        // Logging needs both a debuggable build and the tag enabled at DEBUG; otherwise nothing is
        // built or written.
        if (!debuggable || !Log.isLoggable(TAG, Log.DEBUG)) return
        // The wall clock read is bracketed by two monotonic anchors so the mapping error can be bounded.
        val anchorBefore = SystemClock.elapsedRealtimeNanos()
        val realtime = Instant.now()
        val anchorAfter = SystemClock.elapsedRealtimeNanos()
        // Caller fields go in first, so a field named event, pid or one of the clock keys is
        // overwritten by the value set below.
        val record = JSONObject(fields)
        record.put("event", event)
        record.put("pid", Process.myPid())
        // Nanosecond values are written as strings so readers that parse JSON numbers as doubles
        // keep every digit.
        record.put("anchorBeforeNs", anchorBefore.toString())
        record.put("anchorAfterNs", anchorAfter.toString())
        // Epoch nanoseconds are seconds times one billion plus the nanosecond part; for example 3
        // s and 250 ns gives 3000000250.
        record.put("realtimeNs", (realtime.epochSecond * 1_000_000_000L + realtime.nano).toString())
        Log.d(TAG, record.toString())
    }

    fun imu(sequence: Int, tickUs: Long, received: Long, mapped: Long, delivered: Long, uncertainty: Double?) {
        // At most one IMU trace per second of receive time.
        if (received - lastImuAt < 1_000_000_000L) return
        lastImuAt = received
        record(
            "imu",
            mapOf(
                "sequence" to sequence,
                "tickUs" to tickUs,
                "receivedNs" to received.toString(),
                "mappedNs" to mapped.toString(),
                "deliveredNs" to delivered.toString(),
                "uncertaintyMs" to uncertainty
            )
        )
    }

    companion object {
        private const val TAG = "RaldatroClock"
    }
}
