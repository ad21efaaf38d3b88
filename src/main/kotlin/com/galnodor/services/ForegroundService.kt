/*
 * Runs a started-only service that puts the app in the foreground with an ongoing low-importance
 * notification. Callers use start, which goes through ContextCompat.startForegroundService and
 * passes an optional text, and stop. onStartCommand posts the notification on every start, so
 * calling start again with another text replaces the shown text under the same notification id.
 */
package com.galnodor.services

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.mova.pax.R

/** Keeps the app in the foreground, with its notification, while a ride request runs. */
class ForegroundService : Service() {
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Notification channels exist only from Android O, and a channel must be created before a
        // notification on it is posted there. Creating it again on later starts is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(
                NotificationChannel(CHANNEL, getString(R.string.helpers_foreground_channel), NotificationManager.IMPORTANCE_LOW))
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.helpers_foreground_title))
            .setContentText(intent?.getStringExtra(EXTRA_ARG) ?: getString(R.string.helpers_foreground_text))
            .setOngoing(true)
            .build()
        // A service started with startForegroundService has to call startForeground soon after
        // starting, or the system stops it. That is why startForeground is called on every start
        // command.
        startForeground(ID, notification)
        // If the process is killed, the system does not restart the service on its own.
        return START_NOT_STICKY
    }

    /**
     * Binding is not supported; the service is controlled only through start and stop.
     */
    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val CHANNEL = "foreground"
        private const val EXTRA_ARG = "arg"
        private const val ID = 1001

        fun start(context: Context, arg: String?) {
            ContextCompat.startForegroundService(context,
                Intent(context, ForegroundService::class.java).putExtra(EXTRA_ARG, arg))
        }

        fun stop(context: Context) {
            context.stopService(Intent(context, ForegroundService::class.java))
        }
    }
}
