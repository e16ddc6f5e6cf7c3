/*
 * Manages one Bluetooth LE link to an enclosure for the scope chosen with bind. It covers
 * user-driven scanning, reconnecting by a remembered address, GATT session setup, and turning
 * notifications into IMU and location samples mapped onto the phone's elapsed-realtime clock.
 * Every Android callback is re-posted to the handler and checked against a generation counter, so
 * events from a closed connection or an invalidated scan are dropped. GATT requests run one at a
 * time through a bounded queue that completion callbacks advance, and timeouts or failures go
 * through lost, which schedules backoff reconnects. A periodic clock exchange trains
 * EnclosureClock, and snapshot, diagnostics and preparation report readiness.
 */
package com.elrania.raldatro.sensors

import android.Manifest
import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothStatusCodes
import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.os.Build
import android.os.Handler
import android.os.ParcelUuid
import android.os.SystemClock
import androidx.core.content.ContextCompat
import androidx.core.content.edit
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.UUID
import java.util.concurrent.Executor
import java.util.concurrent.Executors
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Bluetooth, scan and broadcast callbacks only post work to the handler, so the state they touch
 * changes on the handler's thread. onChanged and stateListeners hear about each visible change
 * until destroy sets destroyed.
 */
@SuppressLint("MissingPermission")
class EnclosureConnection(
    private val context: Context,
    private val handler: Handler,
    private val onChanged: () -> Unit
) {
    /**
     * Keys are per scope: the bare scope holds the device id, and the "$scope:address",
     * "$scope:device" and "$scope:enabled" keys hold the address, the device JSON and the
     * auto-reconnect flag.
     */
    private val preferences = context.getSharedPreferences("raldatro-enclosures-v1", Context.MODE_PRIVATE)

    /**
     * Keeps the link in step with the adapter. A lost permission or a switched-off adapter tears
     * down an active or resolving link. Switching the adapter back on starts a reconnect only when
     * auto-reconnect is enabled and no GATT is open.
     */
    private val bluetoothState = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent?.action != BluetoothAdapter.ACTION_STATE_CHANGED) return
            handler.post {
                if (destroyed) return@post
                if (!permitted()) {
                    if (gatt != null || resolving != null) lost("Allow Nearby devices access to reconnect the enclosure.")
                    return@post
                }
                // reconnect still applies its own checks, so turning Bluetooth on while
                // backgrounded without continuation does nothing.
                if (adapter?.isEnabled == true && enabled && gatt == null) reconnect()
                else if (adapter?.isEnabled != true && (gatt != null || resolving != null)) lost("Bluetooth is off. Reconnecting when it is enabled.")
            }
        }
    }

    /**
     * Stays empty until bind runs. connect refuses an empty scope, and bind only auto-reconnects
     * for a non-empty one.
     */
    private var scope = ""
    /**
     * enabled is the persisted auto-reconnect flag. foreground and continuation decide whether a
     * link may stay open or reopen while the app is in the background.
     */
    private var enabled = true
    private var foreground = true
    private var continuation = false
    private var receiverRegistered = false

    init {
        ensureReceiver()
    }

    private var token = 0
    private val clockTrace = EnclosureClockTrace(context)

    /**
     * Generation-tagged holders for the GATT connection, the reconnect discovery scan and the user
     * scan. gatt and resolving are read through them, so invalidating a holder also hides its
     * host.
     */
    private val callbacks = EnclosureCallbacks<BluetoothGatt>()
    private val discoveryCallbacks = EnclosureCallbacks<ScanCallback>()
    private val scanCallbacks = EnclosureCallbacks<ScanCallback>()
    private val generation get() = callbacks.generation
    private val gatt: BluetoothGatt? get() = callbacks.host
    private val resolving: ScanCallback? get() = discoveryCallbacks.host

    /**
     * phase moves between "disconnected", "connecting", "connected" and "reconnecting". error
     * holds the last user-facing message.
     */
    private var phase = "disconnected"; private var error: String? = null
    var device: EnclosureDevice? = null
        private set
    private var savedDevice: EnclosureDevice? = null
    private var address: String? = null; private var expectedId: String? = null
    private var scanning = false
    private var scanHost: BluetoothLeScanner? = null
    /**
     * Scan results keyed by address in first-seen order. The scanner adds new entries only while
     * there are fewer than 40, and connect accepts only these addresses or the current one.
     */
    private val found = LinkedHashMap<String, Map<String, Any>>()
    /**
     * Pending GATT requests. Each returns whether its request started; pump runs one at a time,
     * and enqueue caps the backlog at 32.
     */
    private val operations = ArrayDeque<() -> Boolean>()
    var droppedPackets = 0L
        private set
    var firmwareDroppedSamples = 0L
        private set
    var clippedSamples = 0L
        private set
    private var streaming = false; private var destroyed = false
    private var motionActive = false
    private var locationActive = false
    private var sensorCalibration: EnclosureCalibration? = null
    private var thermal: EnclosureThermal? = null
    private var thermalReceipt: EnclosureThermalReceipt? = null

    /**
     * Returns null until a calibration notification has arrived. The thermal version and metadata
     * are added only when the device uses temperature calibration 2 and both the thermal
     * notification and the receipt are held; otherwise only the calibration's own metadata is
     * returned.
     */
    private fun calibrationMetadata(gyroscopeScale: Double) =
        sensorCalibration?.let { calibration ->
            if (device?.temperatureCalibration == 2 && thermal != null && thermalReceipt != null) {
                calibration.metadata(gyroscopeScale) + mapOf(
                    "version" to "device-rest-v2",
                    "thermal" to thermal!!.metadata(thermalReceipt!!)
                )
            } else {
                calibration.metadata(gyroscopeScale)
            }
        }
    /**
     * retry counts losses for the reconnect backoff and is cleared by connect and by a completed
     * setup. lastFixNanos is the mapped time of the last delivered location sample; close sets it
     * back to 0.
     */
    private var retry = 0; private var lastFixNanos = 0L
    /**
     * Each epoch reset clears sequence and fragment tracking. The next packet is then not compared
     * with, or joined to, data from before the reset.
     */
    private val acquisition = EnclosureAcquisition { event ->
        sequences.clear()
        fragments.clear()
        clockTrace.record("acquisition_reset", event)
    }
    val acquisitionId get() = acquisition.id
    private var lastCallbackQueueMs = 0.0; private var maxCallbackQueueMs = 0.0
    private var lastRoundTripMs: Double? = null; private var acceptedExchanges = 0
    /**
     * Records whether the most recent clock probe was sent as write-without-response.
     */
    private var probeWriteWithoutResponse = false
    private var acknowledgedClock = false
    private var lastAcknowledgementRoundTripMs: Double? = null
    private var acknowledgedExchanges = 0
    /**
     * Token of the acknowledged probe whose write callback is still pending, so
     * onCharacteristicWrite can match the acknowledgement to its exchange.
     */
    private var activeClockWrite: Int? = null
    private var lastAcknowledgementProcessingMs: Double? = null
    private var lastAcknowledgementPathMs: Double? = null

    private val exchanges = EnclosureClockExchanges()
    private val syncCadence = EnclosureSyncCadence()
    private val fragments = EnclosureProtocol.Fragments()
    private val sequences = EnclosureProtocol.Sequences()
    /**
     * A single daemon thread runs clock fits one after another and does not keep the process
     * alive.
     */
    private val clockFitExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "raldatro-clock-fit").apply { isDaemon = true }
    }
    /**
     * Fit completions are posted to the handler, so learned clock state is applied on the same
     * thread as everything else.
     */
    private val fitCompletionExecutor = Executor { runnable ->
        handler.post(runnable)
    }
    internal val clock = EnclosureClock(EnclosureClockLearning(clockFitExecutor, fitCompletionExecutor))
    /**
     * True while a started GATT request waits for its callback or timeout.
     */
    private var operating = false
    val stateListeners = linkedSetOf<() -> Unit>()
    /**
     * Whether the last lease write went out while rest evidence was ready, so exactly one more
     * write follows when readiness drops.
     */
    private var restGranted = false
    private val restTask = Runnable { updateRestLease() }

    /**
     * Runs every 500 ms while a packet-version-2 device streams motion. When the queue is empty it
     * writes the command if evidence is ready, or once more if it was ready last time. Example:
     * ready, ready, not ready, not ready gives three writes and then none. If the queue is busy,
     * the write waits for the next tick. The early return leaves no further tick until something
     * posts restTask again.
     */
    private fun updateRestLease() {
        handler.removeCallbacks(restTask)
        val currentDevice = device ?: return
        if (currentDevice.imuPacketVersion != 2 || !motionActive || !streaming) return
        val ready = restEvidence.ready(SystemClock.elapsedRealtimeNanos() / 1_000_000.0)
        if (operations.isEmpty() && (ready || restGranted)) {
            command(byteArrayOf())
            restGranted = ready
        }
        changed()
        handler.postDelayed(restTask, 500L)
    }

    /**
     * IMU listeners get the sample, its mapped elapsed-realtime nanoseconds, the delivery time and
     * the acquisition id. Location listeners get the sample, its mapped time and the delivery
     * time.
     */
    val imuListeners = linkedSetOf<(EnclosureProtocol.Imu, Long, Long, String) -> Unit>()
    val fixListeners = linkedSetOf<(EnclosureProtocol.Fix, Long, Long) -> Unit>()

    /**
     * Scheduled with postDelayed and removed when the matching phase ends, so a timeout only fires
     * if nothing cancelled it.
     */
    private val scanTimeout = Runnable { stopScan() }
    private val reconnectTask = Runnable { reconnect() }
    private val discoveryTimeout = Runnable { lost("The enclosure is not nearby. Reconnecting…") }
    private val operationTimeout = Runnable { lost("The enclosure did not answer a Bluetooth operation.") }
    private val syncTask = Runnable { synchronize() }

    /**
     * Called again from setForeground, scan and connect. A failed registration leaves the flag
     * false, so a later call tries again.
     */
    private fun ensureReceiver() {
        if (receiverRegistered) return
        receiverRegistered = runCatching {
            ContextCompat.registerReceiver(context, bluetoothState, IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED), ContextCompat.RECEIVER_EXPORTED)
            true
        }.getOrDefault(false)
    }

    /**
     * Looked up on every access; null when the system has no Bluetooth manager.
     */
    private val adapter: BluetoothAdapter? get() = context.getSystemService(BluetoothManager::class.java)?.adapter

    /**
     * Iterates over a copy of the listener set, so a listener may remove itself while being
     * notified.
     */
    private fun changed() {
        if (destroyed) return
        stateListeners.toList().forEach { it() }
        onChanged()
    }

    /**
     * Before Android 12 no runtime Bluetooth permissions exist, so this is always true there.
     */
    fun permitted(): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.S || listOf(
            Manifest.permission.BLUETOOTH_CONNECT,
            Manifest.permission.BLUETOOTH_SCAN
        ).all { context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED }

    /**
     * "synchronized" is true only when the clock reports an uncertainty of at most 10 ms. A null
     * uncertainty counts as infinite.
     */
    fun snapshot(): Map<String, Any?> = mapOf(
        "state" to phase, "device" to device?.map(), "savedDevice" to savedDevice?.map(), "address" to address,
        "acquisition" to acquisition.snapshot(),
        "scanning" to scanning, "devices" to found.values.toList(), "error" to error, "autoReconnect" to enabled,
        "preparation" to preparation(),
        "sensorCalibration" to device?.takeIf { it.imuPacketVersion == 2 }?.let { calibrationMetadata(it.rotationRateScale) },
        "synchronized" to ((clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos()) ?: Double.POSITIVE_INFINITY) <= 10.0),
        "clockTiming" to mapOf(
            "acceptedExchanges" to acceptedExchanges,
            "roundTripMs" to lastRoundTripMs,
            "callbackQueueMs" to lastCallbackQueueMs,
            "maxCallbackQueueMs" to maxCallbackQueueMs,
            "probeWriteWithoutResponse" to probeWriteWithoutResponse,
            "acknowledgedClock" to acknowledgedClock,
            "acknowledgedExchanges" to acknowledgedExchanges,
            "acknowledgementRoundTripMs" to lastAcknowledgementRoundTripMs,
            "timestampResolutionUs" to device?.timestampResolutionUs,
            "acknowledgementProcessingMs" to lastAcknowledgementProcessingMs,
            "acknowledgementPathMs" to lastAcknowledgementPathMs,
            "learning" to clock.learningSnapshot(SystemClock.elapsedRealtimeNanos())
        )
    )

    /**
     * deviceId falls back from the connected device to the remembered id, then to "unknown". A
     * null uncertainty is replaced by 999 ms, which reads as not synchronized.
     */
    fun diagnostics(): Map<String, Any?> {
        return mapOf(
            "version" to "raldatro-ble-v1",
            "deviceId" to (device?.deviceId ?: expectedId ?: "unknown"),
            "bootId" to (device?.bootId ?: "disconnected"), "acquisitionId" to acquisitionId,
            "connected" to (device != null), "synchronized" to ((clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos()) ?: 999.0) <= 10.0),
            "clockUncertaintyMs" to clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos()),
            "droppedPackets" to droppedPackets, "firmwareDroppedSamples" to firmwareDroppedSamples,
            "clippedSamples" to clippedSamples,
            "acquisition" to acquisition.snapshot(),
            "rest" to restEvidence.snapshot(SystemClock.elapsedRealtimeNanos() / 1_000_000.0),
            "sensorCalibration" to device?.takeIf { it.imuPacketVersion == 2 }?.let { calibrationMetadata(it.rotationRateScale) }
        )
    }

    /**
     * The first matching blocker wins, in this order: no device, sensors not streaming, thermal
     * status not valid, gyro calibration not ready on packet-version-2 devices, then clock
     * uncertainty above 10 ms. ready is true only when none applies.
     */
    fun preparation(): Map<String, Any?> {
        val nowNs = SystemClock.elapsedRealtimeNanos()
        val nowMs = nowNs / 1_000_000.0
        val calibration = sensorCalibration
        val blocker = when {
            device == null -> "connection" to "Waiting for enclosure connection"
            !motionActive || !streaming -> "sensors" to "Open Record to prepare the enclosure"
            device?.temperatureCalibration == 2 && thermal?.temperatureStatus != "valid" -> when (thermal?.temperatureStatus) {
                "invalid_model" -> "temperature_model" to "Enclosure calibration model is invalid"
                "out_of_hardware_range" -> "temperature_hardware_range" to "Enclosure temperature is outside the sensor operating range"
                "stale" -> "temperature_stale" to "Enclosure temperature readings stopped; measurements are still being retained"
                "missing" -> "temperature_missing" to "Waiting for enclosure temperature readings"
                else -> "temperature_status" to "Reading enclosure correction status"
            }
            // Calibration flags are checked in order. Example: flags 14 with no rest blocker has
            // bit 8 set and bit 4 set, so it reports the legacy temperature blocker ahead of gyro
            // calibration. Flags 6 stops at the first branch because bit 8 is clear.
            device?.imuPacketVersion == 2 && (calibration == null || !calibration.ready) -> when {
                calibration != null && calibration.flags and 8 == 0 -> "temperature" to "Waiting for enclosure temperature readings"
                restEvidence.blocker(nowMs) != null -> restEvidence.blocker(nowMs)!! to restEvidence.message(nowMs)!!
                calibration != null && calibration.flags and 4 != 0 -> "legacy_temperature_unqualified" to "Older enclosure firmware cannot qualify this temperature; update its compensation policy"
                calibration != null && calibration.flags and 2 != 0 -> "gyro_calibrating" to "Calibrating enclosure gyro · keep it still"
                else -> "gyro_stillness" to "Waiting for steady enclosure motion to calibrate the gyro"
            }
            (clock.uncertaintyMs(nowNs) ?: Double.POSITIVE_INFINITY) <= 10.0 -> null
            else -> "clock" to "Synchronizing enclosure timing"
        }
        // Thermal evidence is null unless both the receipt and a thermal notification are held.
        val evidence = thermalReceipt?.let { receipt -> thermal?.metadata(receipt) }
        return mapOf(
            "ready" to (blocker == null),
            "blocker" to blocker?.first,
            "message" to blocker?.second,
            "rest" to restEvidence.snapshot(nowMs),
            "thermal" to evidence
        )
    }

    private val restEvidence = EnclosureRestEvidence()

    /**
     * Only records speed and position evidence. updateRestLease and preparation read the resulting
     * readiness.
     */
    fun offerRestFix(
        measuredMs: Double,
        receivedMs: Double,
        speed: Double?,
        speedAccuracy: Double?,
        accuracy: Double?,
        latitude: Double? = null, longitude: Double? = null
    ) {
        restEvidence.observe(measuredMs, receivedMs, speed, speedAccuracy, accuracy, latitude, longitude)
    }

    /**
     * Rebinding the same scope is a no-op. disconnect(false) closes the link without changing the
     * persisted flag. The saved device is kept only if its stored JSON parses and matches the
     * remembered id; a missing entry fails the non-null assertion inside runCatching and gives
     * null.
     */
    fun bind(next: String) {
        if (scope == next) return
        disconnect(false)
        scope = next
        found.clear()
        droppedPackets = 0; firmwareDroppedSamples = 0; clippedSamples = 0
        acquisition.clearDiagnostics(); address = preferences.getString("$scope:address", null)
        expectedId = preferences.getString(scope, null)
        savedDevice = runCatching {
            EnclosureDevice.parse(preferences.getString("$scope:device", null)!!.toByteArray())
        }.getOrNull()?.takeIf { it.deviceId == expectedId }
        enabled = preferences.getBoolean("$scope:enabled", true)
        if (enabled && scope.isNotEmpty() && permitted() && foreground) reconnect()
        changed()
    }

    /**
     * Going to the background always stops the user scan. Without continuation it also closes the
     * link. Returning to the foreground reconnects only if enabled and no link or GATT exists.
     */
    fun setForeground(value: Boolean, continuation: Boolean = false) {
        ensureReceiver()
        foreground = value
        this.continuation = continuation
        if (!value) {
            stopScan()
            if (!continuation) {
                close("background"); phase = "disconnected"; device = null; changed(); return
            }
        }
        else if (enabled && device == null && gatt == null) reconnect()
    }

    /**
     * Ending continuation while in the background closes an active or resolving link. No reconnect
     * is scheduled because reconnect needs foreground or continuation.
     */
    fun setContinuation(value: Boolean) {
        continuation = value
        if (!foreground && !value && (gatt != null || resolving != null)) {
            close("continuation_ended")
            device = null
            phase = "disconnected"
            changed()
        }
    }

    /**
     * Each scanner captures the scan generation it was made for. After stopScan invalidates that
     * generation, results already posted are dropped.
     */
    private fun scanner(expected: Int) = object : ScanCallback() {
        override fun onScanResult(callbackType: Int, result: ScanResult) {
            handler.post {
                if (!scanCallbacks.accepts(expected, this) || destroyed) return@post
                if (!permitted()) {
                    stopScan()
                    error = "Allow Nearby devices access to find an enclosure."
                    changed()
                    return@post
                }
                // Addresses already listed keep updating their name and RSSI even when the list
                // holds 40 entries.
                if (found.size < 40 || found.containsKey(result.device.address)) {
                    found[result.device.address] = mapOf("address" to result.device.address, "name" to (result.scanRecord?.deviceName ?: "Raldatro device"), "rssi" to result.rssi)
                    changed()
                }
            }
        }
        override fun onScanFailed(code: Int) {
            handler.post {
                if (!scanCallbacks.accepts(expected, this) || destroyed) return@post
                stopScan()
                error = "Bluetooth discovery failed ($code)."
                changed()
            }
        }
    }

    /**
     * Throws on every precondition failure. When starting the scan fails, the error is recorded
     * and listeners are told before the exception is rethrown. A running scan stops itself after
     * 20 seconds.
     */
    fun scan() {
        if (destroyed) throw IllegalStateException("Bluetooth discovery is unavailable.")
        ensureReceiver()
        if (!foreground || !permitted()) throw IllegalStateException("Allow Nearby devices access to find an enclosure.")
        if (adapter?.isEnabled != true) throw IllegalStateException("Turn on Bluetooth to connect your enclosure.")
        stopScan()
        found.clear()
        error = null
        try {
            val discovery = adapter?.bluetoothLeScanner ?: throw IllegalStateException("Bluetooth discovery is unavailable.")
            val callback = scanner(scanCallbacks.generation)
            scanHost = discovery
            scanCallbacks.attach(callback)
            scanning = true
            discovery.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(""))).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
            handler.postDelayed(scanTimeout, 20_000)
            changed()
        } catch (exception: Exception) {
            stopScan()
            error = exception.message ?: "Could not find the enclosure."
            changed()
            throw exception
        }
    }

    /**
     * Invalidates before calling stopScan, so results already queued on the handler are ignored.
     * The platform call is wrapped because it can throw once the adapter is off.
     */
    fun stopScan() {
        val callback = scanCallbacks.invalidate()
        val discovery = scanHost
        scanHost = null
        handler.removeCallbacks(scanTimeout)
        scanning = false
        if (callback != null) runCatching { discovery?.stopScan(callback) }
        changed()
    }

    /**
     * Reconnecting to the current address keeps its remembered identity and counters. A new
     * address clears them, so its device id is learned again during setup.
     */
    fun connect(nextAddress: String) {
        ensureReceiver()
        if (scope.isEmpty()) throw IllegalStateException("Choose a car before connecting an enclosure.")
        if (!permitted() || !foreground) throw IllegalStateException("Allow Nearby devices access and open Raldatro to connect.")
        if (nextAddress !in found && nextAddress != address) {
            throw IllegalStateException("Find this enclosure before connecting.")
        }
        val sameAddress = nextAddress == address
        stopScan()
        close("connect_requested")
        device = null
        address = nextAddress
        if (!sameAddress) {
            expectedId = null
            savedDevice = null
            droppedPackets = 0
            firmwareDroppedSamples = 0
            clippedSamples = 0
            acquisition.clearDiagnostics()
        }
        enabled = true
        retry = 0
        preferences.edit { putBoolean("$scope:enabled", true) }
        reconnect()
    }

    /**
     * Only a manual disconnect persists auto-reconnect as off. Internal callers such as bind and
     * destroy leave the stored flag unchanged.
     */
    fun disconnect(manual: Boolean = true) {
        if (manual) {
            enabled = false
            preferences.edit { putBoolean("$scope:enabled", false) }
        }
        stopScan(); close(if (manual) "manual_disconnect" else "disconnect")
        device = null
        phase = "disconnected"
        changed()
    }

    /**
     * If location already kept streaming on, updateStreaming returns early and would not restart
     * the lease task. leaseActive posts it in that case.
     */
    fun setStreaming(value: Boolean) {
        val wasArmed = streaming
        val leaseActive = value && !motionActive && wasArmed
        motionActive = value
        updateStreaming()
        if (leaseActive && device != null) {
            handler.removeCallbacks(restTask)
            handler.post(restTask)
        }
    }

    fun setLocationActive(value: Boolean) {
        locationActive = value
        updateStreaming()
    }

    /**
     * Does nothing unless the combined motion-or-location state changes. Starting resets the
     * acquisition epoch and restarts clock sync and the rest lease. Stopping drops rest evidence
     * and the lease flag. Both directions send the control command when a device is connected.
     */
    private fun updateStreaming() {
        val nextValue = motionActive || locationActive
        if (nextValue == streaming) return
        streaming = nextValue
        if (nextValue) {
            resetEpoch(EnclosureResetReason.STREAM_STARTED)
        }
        if (device != null) command(byteArrayOf())
        if (nextValue && device != null) {
            syncCadence.reset()
            handler.removeCallbacks(syncTask)
            handler.post(syncTask)
        }
        handler.removeCallbacks(restTask)
        if (nextValue && device != null) handler.post(restTask)
        if (!nextValue) {
            restEvidence.clear()
            restGranted = false
        }
    }

    private fun resetEpoch(reason: EnclosureResetReason, detail: String? = null) {
        acquisition.reset(reason, SystemClock.elapsedRealtimeNanos(), detail)
    }

    /**
     * Invalidates the GATT holder first, so callbacks still in flight from the old connection are
     * rejected. It then clears every queued request, timer, clock and calibration state, and
     * finally disconnects and closes the old GATT, ignoring failures.
     */
    private fun close(detail: String) {
        stopResolving()
        val connection = callbacks.invalidate()
        handler.removeCallbacks(reconnectTask); handler.removeCallbacks(operationTimeout); handler.removeCallbacks(syncTask)
        operations.clear(); operating = false; exchanges.clear(); activeClockWrite = null
        lastFixNanos = 0; clock.reset(); resetEpoch(EnclosureResetReason.CONNECTION_CLOSED, detail)
        handler.removeCallbacks(restTask); restEvidence.clear(); restGranted = false
        sensorCalibration = null
        thermal = null; thermalReceipt = null
        syncCadence.reset(); lastCallbackQueueMs = 0.0; maxCallbackQueueMs = 0.0; lastRoundTripMs = null; acceptedExchanges = 0
        probeWriteWithoutResponse = false; acknowledgedClock = false; lastAcknowledgementRoundTripMs = null; acknowledgedExchanges = 0
        lastAcknowledgementProcessingMs = null; lastAcknowledgementPathMs = null
        runCatching { connection?.disconnect(); connection?.close() }
    }

    /**
     * Backoff doubles per loss and is capped: retry 0,1,2,3 wait 1, 2, 4 and 8 seconds. From retry
     * 4 on, 1000 shl 4 = 16000 is capped to 15000 ms.
     */
    private fun lost(message: String) {
        close("connection_lost"); device = null; error = message; phase = if (enabled) "reconnecting" else "disconnected"
        changed()
        if (enabled && (foreground || continuation)) handler.postDelayed(reconnectTask, min(15_000L, 1_000L shl min(retry++, 4)))
    }

    /**
     * Returns silently when there is no address, when auto-reconnect is off, when the app is
     * backgrounded without continuation, when permission is missing, or when a link or resolve is
     * already active. It then scans for the enclosure service and connects only to the remembered
     * address. A 6-second discovery timeout routes to lost.
     */
    private fun reconnect() {
        val target = address ?: return
        if (!enabled || (!foreground && !continuation) || !permitted() || gatt != null || resolving != null) return
        if (adapter?.isEnabled != true) { error = "Turn on Bluetooth to reconnect your enclosure."; phase = "disconnected"; changed(); return }
        phase = "connecting"; error = null; changed()
        val currentGeneration = generation
        val scanGeneration = discoveryCallbacks.generation
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                handler.post {
                    // The GATT generation check also drops results if a connection was opened or
                    // closed after this scan began.
                    if (!discoveryCallbacks.accepts(scanGeneration, this) || generation != currentGeneration || destroyed) return@post
                    try {
                        if (!permitted()) return@post lost("Allow Nearby devices access to reconnect the enclosure.")
                        if (result.device.address != target) return@post
                        stopResolving(); connectResolved(result.device, currentGeneration)
                    } catch (exception: Exception) {
                        lost(exception.message ?: "Could not find the enclosure.")
                    }
                }
            }
            override fun onScanFailed(code: Int) {
                handler.post {
                    if (!discoveryCallbacks.accepts(scanGeneration, this) || generation != currentGeneration || destroyed) return@post
                    lost("Enclosure discovery failed ($code).")
                }
            }
        }
        try {
            discoveryCallbacks.attach(callback)
            val discovery = adapter?.bluetoothLeScanner ?: throw IllegalStateException("Bluetooth discovery is unavailable.")
            discovery.startScan(
                listOf(ScanFilter.Builder().setServiceUuid(ParcelUuid(UUID.fromString(""))).build()),
                ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback)
            handler.postDelayed(discoveryTimeout, 6_000)
        } catch (exception: Exception) { lost(exception.message ?: "Could not find the enclosure.") }
    }

    /**
     * Invalidates the reconnect scan and cancels its timeout. Calling it when no resolve is active
     * is harmless.
     */
    private fun stopResolving() {
        val callback = discoveryCallbacks.invalidate()
        handler.removeCallbacks(discoveryTimeout)
        if (callback != null) runCatching { adapter?.bluetoothLeScanner?.stopScan(callback) }
    }

    /**
     * Connects directly rather than with auto-connect. The 15-second guard fires only if this
     * generation is still current and setup never produced a device.
     */
    private fun connectResolved(target: BluetoothDevice, currentGeneration: Int) {
        try {
            callbacks.attach(target.connectGatt(context, false, callback(currentGeneration), BluetoothDevice.TRANSPORT_LE))
            handler.postDelayed({ if (generation == currentGeneration && device == null) lost("The enclosure connection timed out.") }, 15_000)
        } catch (exception: Exception) { lost(exception.message ?: "Could not connect to the enclosure.") }
    }

    /**
     * Requests tagged with a past generation, or arriving after close or destroy, are dropped. A
     * backlog of 32 is treated as a broken link.
     */
    private fun enqueue(expected: Int = generation, operation: () -> Boolean) {
        if (generation != expected || gatt == null || destroyed) return
        if (operations.size >= 32) { lost("Bluetooth operation queue overflow."); return }
        operations.add(operation); pump()
    }

    /**
     * Each started request arms an 8-second timeout that only complete cancels. A request
     * returning false or throwing is treated as a lost link.
     */
    private fun pump() {
        if (operating || operations.isEmpty() || gatt == null) return
        operating = true
        handler.postDelayed(operationTimeout, 8_000)
        if (!runCatching { operations.removeFirst()() }.getOrDefault(false)) lost("Bluetooth operation could not start.")
    }

    /**
     * Any non-success status from a request's callback tears the link down; success starts the
     * next request.
     */
    private fun complete(status: Int) {
        handler.removeCallbacks(operationTimeout)
        operating = false
        if (status != BluetoothGatt.GATT_SUCCESS) {
            lost("Bluetooth operation failed ($status).")
            return
        }
        pump()
    }

    /**
     * Null when there is no GATT, or when the service or characteristic is absent, so callers can
     * treat missing support uniformly.
     */
    private fun characteristic(uuid: String): BluetoothGattCharacteristic? = gatt
        ?.getService(UUID.fromString(""))?.getCharacteristic(UUID.fromString(uuid))

    /**
     * Write-without-response is used only for clock probes before acknowledged mode, and only if
     * the characteristic supports it. Other writes use the default acknowledged type. On Android
     * 13+ success means the call returned SUCCESS; older versions use the deprecated value-setting
     * API.
     */
    private fun writeControl(bytes: ByteArray, clockProbe: Boolean = false): Boolean {
        val currentGatt = gatt ?: return false
        val control = characteristic(if (clockProbe && acknowledgedClock) "" else "") ?: return false
        val preferred = if (clockProbe && !acknowledgedClock && control.properties and BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE != 0) {
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        } else {
            BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT
        }
        if (clockProbe) probeWriteWithoutResponse = preferred == BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            currentGatt.writeCharacteristic(control, bytes, preferred) == BluetoothStatusCodes.SUCCESS
        } else {
            @Suppress("DEPRECATION") control.setValue(bytes)
            control.writeType = preferred
            @Suppress("DEPRECATION") currentGatt.writeCharacteristic(control)
        }
    }

    private fun command(bytes: ByteArray) {
        enqueue {
            writeControl(bytes)
        }
    }

    /**
     * Defers by 137 ms while any GATT request is busy or queued, and by one second while 8
     * exchanges are outstanding. Otherwise it queues one probe and schedules the next at the
     * cadence's interval.
     */
    private fun synchronize() {
        if (device == null) return
        val nowNs = SystemClock.elapsedRealtimeNanos()
        exchanges.expire(nowNs)
        if (operating || operations.isNotEmpty()) {
            handler.postDelayed(syncTask, 137)
            return
        }
        if (exchanges.size >= 8) {
            handler.postDelayed(syncTask, 1_000)
            return
        }
        // Tokens wrap within 16 bits: 65535 becomes 0.
        token = (token + 1) and 0xffff
        val stamp = token
        enqueue {
            val sentNs = SystemClock.elapsedRealtimeNanos()
            // Exchanges refuses to start a token, for example a duplicate still outstanding. The
            // request then reports failure, which routes to lost.
            if (!exchanges.start(stamp, sentNs, acknowledgedClock)) return@enqueue false
            activeClockWrite = if (acknowledgedClock) stamp else null
            val command = if (acknowledgedClock) {
                2
            } else {
                1
            }
            // The token is sent little-endian after the two header bytes. Example: token 0x1234
            // gives bytes 2, command, 0x34, 0x12.
            val started = writeControl(byteArrayOf(2, command.toByte(),
                (stamp and 0xff).toByte(), ((stamp ushr 8) and 0xff).toByte()), clockProbe = true)
            clockTrace.record("request", mapOf(
                "token" to stamp, "sentNs" to sentNs.toString(), "acknowledged" to acknowledgedClock,
                "started" to started, "streaming" to streaming, "generation" to generation
            ))
            started
        }
        handler.postDelayed(syncTask, syncCadence.next(clock, nowNs, streaming))
    }

    /**
     * Round trip is notification time minus send time: sent at 1,000,000,000 ns and notified at
     * 1,012,500,000 ns gives 12.5 ms. When a write acknowledgement arrived, the acknowledged path
     * also yields processing and path times and uses the acknowledged clock model.
     */
    private fun applyClockExchange(exchange: EnclosureClockExchanges.Result) {
        val reply = exchange.reply
        lastRoundTripMs = (exchange.notified - exchange.sent) / 1_000_000.0
        val result = exchange.acknowledged?.let { acknowledged ->
            lastAcknowledgementRoundTripMs = (acknowledged - exchange.sent) / 1_000_000.0
            // Taking the difference as unsigned 32 bits survives device counter wrap. Example:
            // received 4294967294 and acknowledged 5 gives 7 µs.
            val deviceProcessingUs = (reply.acknowledgedUs!! - reply.receivedUs).toUInt().toLong()
            lastAcknowledgementProcessingMs = deviceProcessingUs / 1_000.0
            lastAcknowledgementPathMs = lastAcknowledgementRoundTripMs!! - lastAcknowledgementProcessingMs!!
            clock.synchronizeAcknowledged(exchange.sent, acknowledged, exchange.notified,
                reply.receivedUs, reply.acknowledgedUs!!, reply.sentUs)
        } ?: clock.synchronize(exchange.sent, exchange.notified, reply.receivedUs, reply.sentUs)
        val nowNs = SystemClock.elapsedRealtimeNanos()
        // The delay passed on uses the later of acknowledgement and notification, minus send time.
        acquisition.observeClockExchange(result, nowNs,
            ((exchange.acknowledged ?: exchange.notified).coerceAtLeast(exchange.notified) - exchange.sent) / 1_000_000.0,
            clock.uncertaintyMs(nowNs))
        if (result == ClockSyncResult.Accepted) {
            acceptedExchanges += 1
            if (exchange.acknowledged != null) acknowledgedExchanges += 1
        }
        clockTrace.record("exchange", mapOf(
            "token" to reply.token, "sentNs" to exchange.sent.toString(),
            "acknowledgedNs" to exchange.acknowledged?.toString(),
            "notifiedNs" to exchange.notified.toString(),
            "deviceRxUs" to reply.receivedUs, "" to reply.acknowledgedUs, "deviceTxUs" to reply.sentUs,
            "accepted" to (result == ClockSyncResult.Accepted), "outcome" to result.outcome,
            "reason" to result.reason,
            "acquisitionReset" to (result == ClockSyncResult.Invalidated),
            "generation" to generation, "uncertaintyMs" to clock.uncertaintyMs(SystemClock.elapsedRealtimeNanos())))
        changed()
    }

    /**
     * run rejects callbacks from a host or generation other than the one this callback was created
     * for. Any exception in the handled body becomes a lost link instead of escaping to the
     * handler.
     */
    private fun callback(expected: Int) = object : BluetoothGattCallback() {
        private fun run(host: BluetoothGatt, body: () -> Unit) {
            handler.post {
                if (!callbacks.accepts(expected, host) || destroyed) return@post
                try { body() } catch (exception: Exception) { lost(exception.message ?: "Bluetooth access became unavailable.") }
            }
        }

        // A non-success status is treated as a disconnect even when the new state is connected.
        // Services are discovered right after asking for high connection priority.
        override fun onConnectionStateChange(host: BluetoothGatt, status: Int, newState: Int) = run(host) {
            if (status != BluetoothGatt.GATT_SUCCESS || newState == BluetoothProfile.STATE_DISCONNECTED) lost("Enclosure disconnected. Reconnecting…")
            else if (newState == BluetoothProfile.STATE_CONNECTED) {
                host.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH)
                if (!host.discoverServices()) lost("Could not discover enclosure services.")
            }
        }

        // Reading the device descriptor is the first queued request; setup continues in read when
        // it completes.
        override fun onServicesDiscovered(host: BluetoothGatt, status: Int) = run(host) {
            if (status != BluetoothGatt.GATT_SUCCESS || characteristic("") == null) lost("This device does not support the Raldatro protocol.")
            else enqueue(expected) { host.readCharacteristic(characteristic("")) }
        }

        // Pre-Android-13 overload. The value is copied because the characteristic's buffer can be
        // reused by later reads.
        @Suppress("DEPRECATION")
        override fun onCharacteristicRead(host: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) =
            read(host, characteristic, characteristic.value?.copyOf() ?: byteArrayOf(), status)

        override fun onCharacteristicRead(host: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray, status: Int) = read(host, characteristic, value.copyOf(), status)

        // Handles two reads: the thermal receipt and the device descriptor. Any other read just
        // completes its request.
        private fun read(host: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray, status: Int) = run(host) {
            if (characteristic.uuid.toString() == "") {
                if (status != BluetoothGatt.GATT_SUCCESS) return@run complete(status)
                // Parsing the receipt needs the device id, which setup sets before queuing this
                // read. A bad receipt tears down the link without clearing auto-reconnect.
                try { thermalReceipt = EnclosureThermalReceipt.parse(bytes, expectedId ?: error("Missing enclosure identity")); complete(status) }
                catch (exception: Exception) { lost("The enclosure calibration receipt is invalid. Measurements cannot be qualified.") }
                return@run
            }
            if (characteristic.uuid.toString() != "") return@run complete(status)
            if (status != BluetoothGatt.GATT_SUCCESS) return@run complete(status)
            try {
                val parsed = EnclosureDevice.parse(bytes)
                // A remembered identity that differs from the device read fails setup.
                if (expectedId != null && expectedId != parsed.deviceId) throw IllegalStateException("The remembered enclosure identity changed. Find and connect it again.")
                val probe = characteristic("")
                // Acknowledged clock mode needs the probe characteristic to support notify and
                // acknowledged write and to have its configuration descriptor.
                val subscribableClock = probe != null && probe.properties and BluetoothGattCharacteristic.PROPERTY_NOTIFY != 0 &&
                    probe.properties and BluetoothGattCharacteristic.PROPERTY_WRITE != 0 &&
                    probe.getDescriptor(UUID.fromString(CCC)) != null
                // Three subscriptions are always needed. Location, clock probe, calibration and
                // thermal subscriptions are added only when the descriptor or probe says they
                // exist.
                val notifications = buildList {
                    add(""); add(""); add("")
                    if (parsed.gnss) add("")
                    if (subscribableClock) add("")
                    if (parsed.imuPacketVersion == 2) add("")
                    if (parsed.temperatureCalibration == 2) add("")
                }
                // Every required descriptor is checked before any request is queued, so
                // unsupported firmware fails without leaving half a subscription sequence.
                notifications.forEach { uuid ->
                    characteristic(uuid)?.getDescriptor(UUID.fromString(CCC))
                        ?: throw IllegalStateException("Required enclosure measurements are unavailable.")
                }
                // The read's queue slot is released before the follow-up requests are queued; they
                // then run in the order listed.
                complete(status)
                notifications.forEach { uuid ->
                    enqueue(expected) {
                        val notifiable = characteristic(uuid)!!
                        val descriptor = notifiable.getDescriptor(UUID.fromString(CCC))
                        if (!host.setCharacteristicNotification(notifiable, true)) return@enqueue false
                        @Suppress("DEPRECATION") descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)
                        @Suppress("DEPRECATION") host.writeDescriptor(descriptor)
                    }
                }
                // The receipt read is queued after the subscriptions, and the identity is set
                // first because the receipt parser requires it.
                if (parsed.temperatureCalibration == 2) {
                    characteristic("")
                        ?: throw IllegalStateException("Enclosure calibration receipt is unavailable")
                    expectedId = parsed.deviceId
                    enqueue(expected) { host.readCharacteristic(characteristic("")) }
                }
                // Runs last in the queue, so the device is published only after every subscription
                // and the receipt read succeeded.
                enqueue(expected) {
                    device = parsed; savedDevice = parsed; expectedId = parsed.deviceId; resetEpoch(EnclosureResetReason.CONNECTED); retry = 0; phase = "connected"; error = null
                    acknowledgedClock = subscribableClock
                    clock.configureResolutionUs(parsed.timestampResolutionUs)
                    clockTrace.record("connected", mapOf("deviceId" to parsed.deviceId, "bootId" to parsed.bootId, "firmware" to parsed.firmwareVersion, "generation" to generation))
                    preferences.edit { putString("$scope:address", address); putString(scope, expectedId); putString("$scope:device", JSONObject(parsed.map()).toString()) }
                    syncCadence.reset(); handler.post(syncTask); handler.post(restTask); changed()
                    // This step has no GATT callback: finish it on a later handler turn, then queue the control write.
                    run(host) { complete(BluetoothGatt.GATT_SUCCESS); enqueue(expected) { writeControl(byteArrayOf()) } }
                    true
                }
            } catch (exception: Exception) { enabled = false; lost(exception.message ?: "Unsupported enclosure firmware.") }
        }

        // Descriptor writes only advance the queue; a failed status tears the link down.
        override fun onDescriptorWrite(host: BluetoothGatt, descriptor: BluetoothGattDescriptor, status: Int) = run(host) { complete(status) }
        override fun onCharacteristicWrite(host: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
            // Taken on the callback thread before posting, so the handler's queue delay is not
            // counted in the clock exchange.
            val receivedNs = SystemClock.elapsedRealtimeNanos()
            run(host) {
                if (characteristic.uuid.toString() == "") {
                    val stamp = activeClockWrite
                    activeClockWrite = null
                    clockTrace.record("write", mapOf("token" to stamp, "receivedNs" to receivedNs.toString(),
                        "status" to status, "generation" to generation))
                    if (stamp != null) {
                        // An exchange is returned only once both the write acknowledgement and the
                        // reply notification are in; applyClockExchange runs for whichever arrives
                        // second.
                        exchanges.acknowledge(stamp, receivedNs, status == BluetoothGatt.GATT_SUCCESS)
                        ?.let(::applyClockExchange)
                    }
                }
                complete(status)
            }
        }

        @Suppress("DEPRECATION")
        override fun onCharacteristicChanged(host: BluetoothGatt, characteristic: BluetoothGattCharacteristic) =
            notification(host, characteristic.uuid.toString(), characteristic.value?.copyOf() ?: byteArrayOf(), SystemClock.elapsedRealtimeNanos())

        override fun onCharacteristicChanged(host: BluetoothGatt, characteristic: BluetoothGattCharacteristic, value: ByteArray) =
            notification(host, characteristic.uuid.toString(), value.copyOf(), SystemClock.elapsedRealtimeNanos())

        // Notifications before setup publishes a device are ignored. The receive time is taken
        // before posting, so the gap measured here is the handler queue delay.
        private fun notification(host: BluetoothGatt, uuid: String, bytes: ByteArray, received: Long) {
            run(host) {
                val current = device ?: return@run; val nowNs = SystemClock.elapsedRealtimeNanos()
                lastCallbackQueueMs = (nowNs - received).coerceAtLeast(0) / 1_000_000.0
                maxCallbackQueueMs = max(maxCallbackQueueMs, lastCallbackQueueMs)
                try {
                    when (uuid) {
                        "" -> {
                            // IMU packets must match the device's packet version. A mismatch
                            // throws and is counted as an invalid packet.
                            val sample = EnclosureProtocol.imu(bytes, current.accelerationScale, current.rotationRateScale)
                            require(sample.packetVersion == current.imuPacketVersion)
                            // A null result drops the sample. A positive count means packets were
                            // skipped: it is added to droppedPackets, the epoch resets, and the
                            // sequence is accepted again against the cleared tracker.
                            val missed = sequences.accept(sample.sequence,
                                sample.flags and 2 != 0)
                            if (missed != null) {
                                if (missed > 0) {
                                    droppedPackets += missed.toLong()
                                    resetEpoch(EnclosureResetReason.PACKET_LOSS, missed.toString())
                                    sequences.accept(sample.sequence)
                                }
                                // Bit 1 (clipping) or bit 2 (firmware discontinuity) resets the
                                // epoch. If the clock can map the tick, this sample alone is
                                // delivered at its mapped time, then processing ends.
                                if (sample.flags and 3 != 0) {
                                    val clipped = sample.flags and 1 != 0
                                    if (clipped) clippedSamples += 1L
                                    val restartTime = clock.map(sample.tickUs, received)
                                    resetEpoch(
                                        if (clipped) EnclosureResetReason.SAMPLE_CLIPPED
                                        else EnclosureResetReason.FIRMWARE_DISCONTINUITY,
                                        sample.flags.toString()
                                    )
                                    if (restartTime != null) {
                                        imuListeners.toList().forEach {
                                            it(sample.copy(calibration = calibrationMetadata(current.rotationRateScale)), restartTime, nowNs, acquisitionId)
                                        }
                                    }
                                    return@run
                                }
                                // Packet-version-2 samples wait for calibration, and also for the
                                // thermal pair when temperature calibration is 2. Samples arriving
                                // earlier are dropped rather than sent uncorrected.
                                val calibrated = if (current.imuPacketVersion == 2) {
                                    if (current.temperatureCalibration == 2 &&
                                        (thermal == null || thermalReceipt == null)
                                    ) return@run
                                    val calibration = sensorCalibration ?: return@run
                                    calibration.apply(sample, current.rotationRateScale, thermal, thermalReceipt) ?: return@run
                                } else sample
                                val mapped = clock.map(calibrated.tickUs, received) ?: return@run
                                // Samples whose mapped time is more than 500 ms old are dropped:
                                // mapped 0.6 s before now is discarded.
                                if (nowNs - mapped > 500_000_000L) return@run
                                clockTrace.imu(calibrated.sequence, calibrated.tickUs, received, mapped, nowNs, clock.uncertaintyMs(received))
                                imuListeners.toList().forEach {
                                    it(calibrated, mapped, nowNs, acquisitionId)
                                }
                            }
                        }
                        "" -> {
                            // Location packets may span several notifications, and nothing is
                            // delivered until fragments completes one. Delivered times must rise
                            // strictly, so repeated or out-of-order times are dropped.
                            val packet = fragments.accept(bytes, received) ?: return@run
                            val fix = EnclosureProtocol.fix(packet)
                            val mapped = clock.map(fix.tickUs, received) ?: return@run
                            if (nowNs - mapped > 500_000_000L) return@run
                            if (mapped <= lastFixNanos) return@run
                            lastFixNanos = mapped
                            fixListeners.toList().forEach { it(fix, mapped, nowNs) }
                        }
                        "" -> exchanges.receive(bytes, received, false)?.let(::applyClockExchange)
                        "" -> exchanges.receive(bytes, received, true)?.let(::applyClockExchange)
                        "" -> {
                            // Calibration updates are accepted only from packet-version-2 devices
                            // and take effect on the next IMU sample.
                            require(current.imuPacketVersion == 2)
                            sensorCalibration = EnclosureCalibration.parse(bytes)
                            changed()
                        }
                        "" -> {
                            // A thermal update must carry the receipt's revision and checksum.
                            // Otherwise the link is rebuilt so the new receipt is read.
                            require(current.temperatureCalibration == 2)
                            val value = EnclosureThermal.parse(bytes)
                            if (value.revision != thermalReceipt?.revision || value.crc != thermalReceipt?.crc) {
                                lost("Enclosure correction receipt changed; reconnecting to read the new profile.")
                                return@run
                            }
                            thermal = value
                            changed()
                        }
                        "" -> {
                            // Counters are two little-endian unsigned 32-bit values at offsets 4
                            // and 8. Bytes FF FF FF FF read as 4294967295, not -1.
                            require(bytes.size == 12 && bytes[0].toInt() == 3 && bytes[1].toInt() == 1)
                            val payload = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
                            firmwareDroppedSamples = payload.getInt(4).toLong() and 0xffff_ffffL
                            clippedSamples = payload.getInt(8).toLong() and 0xffff_ffffL
                        }
                    }
                } catch (exception: Exception) {
                    // Any malformed notification counts as one dropped packet and resets the
                    // epoch, tagged with the characteristic.
                    droppedPackets += 1
                    resetEpoch(EnclosureResetReason.INVALID_PACKET, uuid)
                }
            }
        }
    }

    /**
     * destroyed is set first, so changed and posted callbacks do nothing during teardown. The
     * persisted auto-reconnect flag is left as it was.
     */
    fun destroy() {
        destroyed = true
        runCatching { context.unregisterReceiver(bluetoothState) }
        disconnect(false); clockFitExecutor.shutdownNow(); imuListeners.clear(); fixListeners.clear(); stateListeners.clear()
    }

    companion object {
        private const val CCC = ""
    }
}
