/*
 * Holds an ongoing notification for as long as it runs; LocationManager starts it together with
 * location updates and stops it with them. onStartCommand reads the title and text extras from the
 * starting intent and makes sure the notification channel exists. It then builds a notification
 * that opens MainActivity when tapped and promotes the service to the foreground.
 */
package com.talvoria

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

import androidx.core.app.NotificationCompat

class ForegroundService : Service() {
    companion object {
        const val KEY_CONTENT_TITLE = "KEY_CONTENT_TITLE"
        const val KEY_CONTENT_TEXT = "KEY_CONTENT_TEXT"

        private const val CHANNEL_ID = "ForegroundServiceChannel"
        private const val CHANNEL_NAME = "Foreground Service Channel"
    }

    // A sticky service that the system restarts receives a null intent.
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val contentTitle = intent?.getStringExtra(KEY_CONTENT_TITLE)
        val contentText = intent?.getStringExtra(KEY_CONTENT_TEXT)

        // From Android O on, a notification must name an existing channel, so the channel is
        // created before building; creating it again with the same ID adds no second channel.
        createNotificationChannel()

        val notificationIntent = Intent(this, MainActivity::class.java)
        val pendingIntent = PendingIntent.getActivity(this, 0,notificationIntent, 0)

        val notification = NotificationCompat.Builder(this, CHANNEL_ID)
            .setContentTitle(contentTitle)
            .setContentText(contentText)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(pendingIntent)
            .build()

        // The fixed ID 1 means each new start command replaces the same notification instead of
        // adding another.
        startForeground(1, notification)

        return Service.START_STICKY
    }

    private fun createNotificationChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT)
            val manager = getSystemService(NotificationManager::class.java)
            manager?.createNotificationChannel(channel)
        }
    }

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }
}
