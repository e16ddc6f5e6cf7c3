/*
 * Samples battery, power and thermal state on a Handler every five seconds and records each sample
 * into a PhoneDiagnosticBuffer that callers drain. Each sample is tagged with elapsed-realtime
 * nanoseconds and carries a device identity map built once at start. start always runs stop first,
 * so repeated starts leave one poll loop and an empty buffer. The running flag is what ends the
 * loop, since a poll already dequeued still checks it before sampling.
 */
package com.elrania.raldatro.sensors

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.LocationManager
import android.os.BatteryManager
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.SystemClock

internal class PhoneDiagnostics(
    private val context: Context,
    private val handler: Handler,
    private val timestamp: (Long) -> Double
) {
    private val buffer = PhoneDiagnosticBuffer()
    private var running = false
    /**
     * Built once per start and attached unchanged to every sample; null if building it threw.
     */
    private var identity: Map<String, Any?>? = null

    fun start() {
        stop()
        running = true
        identity = runCatching { device() }.getOrNull()
        handler.post(poll)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(poll)
        buffer.reset()
    }

    /**
     * Clears the buffer with a minimum timestamp and, while polling, removes the pending poll and
     * posts it anew, so a fresh sample is taken right away instead of up to five seconds later.
     */
    fun resetCapture(minimumNanos: Long) {
        buffer.reset(minimumNanos)
        if (running) {
            handler.removeCallbacks(poll)
            handler.post(poll)
        }
    }

    /**
     * Passes along the timestamp converter given at construction, so the buffer can turn its
     * nanosecond times into the Double values the caller uses.
     */
    fun drain(deliveredNanos: Long, acquiredNanos: Long): Map<String, Any?>? {
        return buffer.drain(deliveredNanos, acquiredNanos, timestamp)
    }

    private val poll: Runnable = object : Runnable {
        override fun run() {
            if (!running) {
                return
            }
            sample()
            // Reschedules only after sampling, so consecutive samples are five seconds plus the
            // sampling time apart.
            handler.postDelayed(this, 5_000L)
        }
    }

    private fun sample() {
        // Registering a null receiver for the sticky battery broadcast returns the last battery
        // intent without subscribing. If there is none or the call throws, every battery field
        // below becomes null.
        val battery = runCatching {
            context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
        }.getOrNull()

        // A scale of zero or below is dropped, so the percent division further down can't divide
        // by zero.
        val scale = battery.batteryInt(BatteryManager.EXTRA_SCALE)
            ?.takeIf { it > 0 }
        val level = battery.batteryInt(BatteryManager.EXTRA_LEVEL)
        val power = runCatching {
            context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        }.getOrNull()

        // The extra is in tenths of a degree, so 315 becomes 31.5; results outside -100 to 200 are
        // dropped.
        val temperature = battery.batteryInt(BatteryManager.EXTRA_TEMPERATURE)
            ?.let { it / 10.0 }
            ?.takeIf { it in -100.0..200.0 }
        val status = battery.batteryInt(BatteryManager.EXTRA_STATUS)
            ?.takeIf { it in BatteryManager.BATTERY_STATUS_UNKNOWN..BatteryManager.BATTERY_STATUS_FULL }
        // Plugged is a bit set; any value from 0 (not plugged) up to all four source flags OR-ed
        // together is kept.
        val plugged = battery.batteryInt(BatteryManager.EXTRA_PLUGGED)
            ?.takeIf { it in 0..(
                BatteryManager.BATTERY_PLUGGED_AC or
                    BatteryManager.BATTERY_PLUGGED_USB or
                    BatteryManager.BATTERY_PLUGGED_WIRELESS or
                    BatteryManager.BATTERY_PLUGGED_DOCK
            ) }
        val thermal = runCatching {
            power?.currentThermalStatus
                ?.takeIf { it in PowerManager.THERMAL_STATUS_NONE..PowerManager.THERMAL_STATUS_SHUTDOWN }
        }.getOrNull()
        // For the percent, level 42 with scale 50 gives 84.0; a level outside 0..scale, or either
        // value missing, yields null.
        buffer.record(
            SystemClock.elapsedRealtimeNanos(),
            mapOf(
                "device" to identity,
                "batteryLevelPercent" to if (
                    scale != null && level != null && level in 0..scale
                ) level * 100.0 / scale else null,
                "batteryTemperatureC" to temperature,
                "batteryStatus" to status,
                "pluggedSources" to plugged,
                "powerSaveMode" to runCatching { power?.isPowerSaveMode }.getOrNull(),
                "deviceIdleMode" to runCatching { power?.isDeviceIdleMode }.getOrNull(),
                "interactive" to runCatching { power?.isInteractive }.getOrNull(),
                "thermalStatus" to thermal
            )
        )
    }

    private fun Intent?.batteryInt(key: String): Int? {
        if (this == null || !hasExtra(key)) {
            return null
        }
        // Int.MIN_VALUE serves as the missing marker, so a stored Int.MIN_VALUE also reads as
        // absent.
        val value = getIntExtra(key, Int.MIN_VALUE)
        return value.takeIf { it != Int.MIN_VALUE }
    }

    /**
     * Each lookup that can throw is wrapped on its own, so one failing source nulls only its own
     * entry.
     */
    private fun device(): Map<String, Any?> {
        val packageInfo = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0)
        }.getOrNull()
        val manager = runCatching {
            context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager
        }.getOrNull()
        return mapOf(
            "manufacturer" to deviceText(Build.MANUFACTURER),
            "brand" to deviceText(Build.BRAND),
            "model" to deviceText(Build.MODEL),
            "hardware" to deviceText(Build.HARDWARE),
            "androidRelease" to deviceText(Build.VERSION.RELEASE),
            "sdkInt" to Build.VERSION.SDK_INT,
            "osBuildId" to deviceText(Build.ID),
            "securityPatch" to deviceText(Build.VERSION.SECURITY_PATCH),
            "appVersionName" to deviceText(packageInfo?.versionName),
            "appVersionCode" to packageInfo
                ?.longVersionCode
                ?.takeIf { it >= 0 }
                ?.toString(),
            "nativeEvidenceVersion" to "phone-evidence-v1",
            "gnssHardwareModel" to runCatching { deviceText(manager?.gnssHardwareModelName) }.getOrNull(),
            "gnssHardwareYear" to runCatching {
                manager?.gnssYearOfHardware
                    ?.takeIf { it in 2000..2100 }
            }.getOrNull()
        )
    }

    // Strips control characters and truncates without leaving a dangling high surrogate.
    private fun deviceText(value: String?, maxLength: Int = 160): String? {
        return value?.filterNot { it.isISOControl() }
            ?.take(maxLength)
            ?.let { text ->
                if (text.isNotEmpty() && text.last().isHighSurrogate()) {
                    // take can split a surrogate pair; dropping the lone high half means a cut at
                    // 160 may return 159 characters.
                    text.dropLast(1)
                } else {
                    text
                }
            }
    }
}
