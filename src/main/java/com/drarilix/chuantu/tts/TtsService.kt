/*
 * Foreground service that keeps listening alive in the background, with a notification on the
 * listening channel that shows the book and the chapter being read.
 */
package com.drarilix.chuantu.tts

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.drarilix.chuantu.R

class TtsService : Service() {

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL, getString(R.string.tts_channel), NotificationManager.IMPORTANCE_LOW)
            channel.description = getString(R.string.tts_channel_desc)
            getSystemService(NotificationManager::class.java)?.createNotificationChannel(channel)
        }
        val notification = NotificationCompat.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_launcher_foreground)
            .setContentTitle(intent?.getStringExtra(EXTRA_BOOK).orEmpty())
            .setContentText(intent?.getStringExtra(EXTRA_CHAPTER).orEmpty())
            .setOngoing(true)
            .build()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK)
        } else {
            startForeground(NOTIFICATION_ID, notification)
        }
        return START_NOT_STICKY
    }

    companion object {
        private const val CHANNEL = "tts"
        private const val NOTIFICATION_ID = 1
        private const val EXTRA_BOOK = "book"
        private const val EXTRA_CHAPTER = "chapter"

        fun start(context: Context, bookTitle: String, chapterTitle: String) {
            val intent = Intent(context, TtsService::class.java)
                .putExtra(EXTRA_BOOK, bookTitle)
                .putExtra(EXTRA_CHAPTER, chapterTitle)
            ContextCompat.startForegroundService(context, intent)
        }

        fun stopService(context: Context) {
            context.stopService(Intent(context, TtsService::class.java))
        }
    }
}
