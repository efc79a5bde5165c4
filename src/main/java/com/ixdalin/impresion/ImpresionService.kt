/*
 * Keeps the app running as a foreground service with an ongoing, low-importance notification and a
 * partial wake lock. Each start command either stops the service when its action is
 * ACCION_DETENER, or builds the notification from the EXTRA_TEXTO extra and moves the service to
 * the foreground. On Q and later it tries the connectedDevice type first and then dataSync. The
 * wake lock is taken on the first non-stop start and released in onDestroy.
 */
package com.ixdalin.impresion

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import android.util.Log

/**
 * Foreground service (tipo connectedDevice, con dataSync como respaldo) que
 * muestra la notificación del servidor de impresión. También adquiere un
 * WakeLock PARTIAL mientras está activo.
 */
class ImpresionService : Service() {
    /**
     * Stays null until the first non-stop start, so repeated start commands never acquire a second
     * lock.
     */
    private var wakeLock: PowerManager.WakeLock? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // The stop path returns before the wake lock step; any lock already held is released later
        // in onDestroy.
        if (intent?.action == ACCION_DETENER) {
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return START_NOT_STICKY
        }
        val texto = intent?.getStringExtra(EXTRA_TEXTO) ?: "IXDALIN · servidor de impresión"
        val notif = notificacion(texto)
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE)
            } else startForeground(ID, notif)
        } catch (e: Exception) {
            // If both attempts fail, the errors are only logged and execution still reaches the
            // wake lock and START_STICKY.
            Log.w("Impresion", "startForeground rechazado: ${e.message}")
            // Reintento con el tipo dataSync.
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    startForeground(
                        ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
                    )
                } else startForeground(ID, notif)
            } catch (e2: Exception) {
                Log.w("Impresion", "startForeground dataSync rechazado: ${e2.message}")
            }
        }
        if (wakeLock == null) {
            val pm = getSystemService(POWER_SERVICE) as PowerManager
            // Acquired without a timeout, so it is held until onDestroy.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ixdalin:impresion").also { it.acquire() }
        }
        // If the system recreates the service after a kill, it may pass a null intent, which is
        // why texto falls back to the default text.
        return START_STICKY
    }

    override fun onDestroy() {
        try { wakeLock?.release() } catch (_: Exception) {}
        wakeLock = null
        super.onDestroy()
    }

    private fun notificacion(texto: String): Notification {
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
            nm.getNotificationChannel(CANAL) == null) {
            val c = NotificationChannel(
                CANAL, "Servidor de impresión", NotificationManager.IMPORTANCE_LOW
            )
            c.description = "IXDALIN sigue imprimiendo aunque la pantalla se apague"
            nm.createNotificationChannel(c)
        }
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val pi = PendingIntent.getActivity(
            this, 0, launch,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        @Suppress("DEPRECATION")
        val b = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            Notification.Builder(this, CANAL) else Notification.Builder(this)
        return b.setContentTitle("IXDALIN · servidor de impresión")
            .setContentText(texto)
            .setSmallIcon(android.R.drawable.ic_menu_share)
            .setOngoing(true)
            .setContentIntent(pi)
            .build()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        const val CANAL = "impresion"
        /**
         * Every start reuses this ID, so the notification is replaced rather than duplicated.
         */
        const val ID = 4201
        const val EXTRA_TEXTO = "texto"
        const val ACCION_DETENER = "com.ixdalin.impresion.DETENER"
    }
}
