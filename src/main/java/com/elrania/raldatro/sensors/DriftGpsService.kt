/*
 * Runs a foreground service for DriftGpsSession.current when its id matches the start intent. With
 * no match, the service still goes foreground and then stops itself. The session gets
 * serviceStarted, serviceFailed and serviceDestroyed calls tagged with the intent's generation.
 * Internal methods refresh the notification, hold a timed wake lock and end the service.
 * Foreground types come from the session each time. The notification's Stop action comes back
 * through onStartCommand carrying the STOP action and the session id.
 */
package com.elrania.raldatro.sensors

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.IBinder
import android.os.PowerManager

/** Foreground service hosting a GPS preparation or track session. */
class DriftGpsService : Service() {
    companion object {
        private const val CHANNEL = "raldatro-gps"
        private const val NOTIFICATION_ID = 7351
        private const val STOP = "com.elrania.raldatro.sensors.STOP_GPS"
        const val SESSION_ID = "gpsSessionId"
        const val GENERATION = "gpsGeneration"
    }

    private var session: DriftGpsSession? = null
    private var generation = 0L
    /**
     * Inputs of the last posted notification. Null forces the next updateNotification to post.
     */
    private var notificationKey: List<Boolean?>? = null
    private var currentTypes = 0
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onCreate() {
        super.onCreate()
        getSystemService(NotificationManager::class.java).createNotificationChannel(
            NotificationChannel(CHANNEL, "GPS preparation", NotificationManager.IMPORTANCE_LOW)
                .apply { description = "Keeps GPS ready briefly between Raldatro runs." }
        )
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Null when there is no current session or its id differs from the intent's extra.
        val requested = DriftGpsSession.current?.takeIf { it.id == intent?.getStringExtra(SESSION_ID) }
        if (intent?.action == STOP) {
            // An ongoing recording outside a track session is not stopped from the notification.
            if (requested?.recording != true || requested.trackSession) {
                requested?.stopFromNotification()
                // stopSelfResult stops the service only if this startId is the latest start
                // request.
                stopSelfResult(startId)
            }
            // A STOP intent never changes the generation or the tracked session.
            return START_NOT_STICKY
        }
        // A missing extra or a null intent gives -1.
        generation = intent?.getLongExtra(GENERATION, -1L) ?: -1L
        session = requested
        // The start posts the default notification, so the next update is always shown.
        notificationKey = null
        try {
            currentTypes = foregroundTypes(requested)
            startForeground(
                NOTIFICATION_ID,
                notification(recording = false, grace = false, trackSession = false),
                currentTypes
            )
            // Going foreground comes first even without a session; the service then stops itself.
            if (requested == null) stopSelfResult(startId) else requested.serviceStarted(this, generation)
        } catch (error: Exception) {
            // Report the failed foreground start to the pending session.
            requested?.serviceFailed(
                "GPS background support could not start: ${error.message ?: "service unavailable"}",
                generation
            )
            stopSelfResult(startId)
        }
        return START_NOT_STICKY
    }

    /**
     * Examples: an external session gives CONNECTED_DEVICE only. An internal session with an
     * enclosure gives LOCATION or CONNECTED_DEVICE. A null session gives LOCATION only.
     */
    private fun foregroundTypes(requested: DriftGpsSession?): Int {
        val external = requested?.external == true
        val enclosure = if (external || requested?.usesEnclosure?.invoke() == true) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE
        } else {
            0
        }
        val location = if (external) 0 else ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
        return location or enclosure
    }

    internal fun updateNotification(recording: Boolean, grace: Boolean, trackSession: Boolean) {
        val current = session
        // external and enclosure use are in the key, so a change in either reposts the
        // notification even when the three flags stay the same.
        val key = listOf(
            recording,
            grace,
            trackSession,
            current?.external == true,
            current?.usesEnclosure?.invoke() == true
        )
        if (notificationKey == key) return
        notificationKey = key
        // A change of foreground service types needs a new startForeground call.
        val types = foregroundTypes(session)
        // New types take effect only through startForeground. Otherwise a plain notify replaces
        // the notification under the same id.
        if (types != currentTypes) {
            startForeground(NOTIFICATION_ID, notification(recording, grace, trackSession), types)
            currentTypes = types
        } else {
            getSystemService(NotificationManager::class.java)
                .notify(NOTIFICATION_ID, notification(recording, grace, trackSession))
        }
    }

    internal fun setTrackWakeLease(remainingMs: Double?) {
        // A null, zero or negative remaining time releases the lock.
        if (remainingMs == null || remainingMs <= 0) {
            releaseWakeLock()
            return
        }
        val held = wakeLock
        // A lock still held keeps its first timeout; a new remaining time does not extend it.
        if (held?.isHeld == true) return
        val manager = getSystemService(PowerManager::class.java)
        wakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Raldatro:TrackSession")
            .apply {
                // With reference counting off, one release frees the lock however often it was
                // acquired.
                setReferenceCounted(false)
                // Capped at MAX_BACKGROUND_MS and at least 1 ms. For example, 2.7 becomes 2 and
                // 0.4 becomes 1.
                val timeout = minOf(remainingMs, TrackSessionLease.MAX_BACKGROUND_MS).toLong().coerceAtLeast(1L)
                acquire(timeout)
            }
    }

    private fun releaseWakeLock() {
        // The lock may already have timed out, so it is released only while held.
        if (wakeLock?.isHeld == true) wakeLock?.release()
        wakeLock = null
    }

    private fun notification(recording: Boolean, grace: Boolean, trackSession: Boolean): Notification {
        // Title and text give priority differently: when recording during a track session, the
        // title says recording but the text is the track-session message.
        val builder = Notification.Builder(this, CHANNEL)
            .setSmallIcon(android.R.drawable.ic_menu_mylocation)
            .setContentTitle(when {
                recording -> "Raldatro is recording"
                trackSession -> "Raldatro track session"
                else -> "Raldatro GPS preparation"
            })
            .setContentText(when {
                trackSession -> "Motion continuity is active. Return within five minutes; session limit one hour."
                recording -> "Location and motion are being recorded."
                grace -> "GPS will turn off after five minutes away from Record."
                else -> "Preparing GPS while the Record screen is open."
            })
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(Notification.CATEGORY_SERVICE)
        // Tapping opens the app's launch activity, if it has one.
        packageManager.getLaunchIntentForPackage(packageName)?.let {
            builder.setContentIntent(
                PendingIntent.getActivity(
                    this,
                    0,
                    it,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
                )
            )
        }
        // The Stop action is hidden only while recording outside a track session, which matches
        // the check in onStartCommand.
        if (!recording || trackSession) {
            // FLAG_UPDATE_CURRENT replaces the session id extra in an existing matching
            // PendingIntent.
            val stop = PendingIntent.getService(
                this,
                1,
                Intent(this, DriftGpsService::class.java)
                    .setAction(STOP)
                    .putExtra(SESSION_ID, session?.id),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
            builder.addAction(
                Notification.Action.Builder(
                    null,
                    if (trackSession) "Stop session" else "Stop GPS",
                    stop
                ).build()
            )
        }
        return builder.build()
    }

    internal fun stopSession() {
        releaseWakeLock()
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    override fun onTaskRemoved(rootIntent: Intent?) {
        // The session is failed before teardown, so it learns the cause before serviceDestroyed
        // arrives.
        session?.fail("GPS preparation stopped because Raldatro was closed.")
        stopSession()
        super.onTaskRemoved(rootIntent)
    }

    override fun onDestroy() {
        releaseWakeLock()
        // Passes the generation of the last start so the session can match it against its own.
        session?.serviceDestroyed(this, generation)
        session = null
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null
}
