/*
 * Worker that, when WorkManager runs it, posts a single local notification titled from
 * notification_full_recovery_title that opens HomeActivity when tapped. On Android O and later it
 * first registers the notification channel the notification is posted to.
 */
package com.elmerio.faceswap.videoeditor.notification

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.util.sentryError

@Suppress("PrivatePropertyName")
class NotifyFreeSwapsWorker(context: Context, workerParams: WorkerParameters) :
    Worker(context, workerParams) {

    companion object {
        val TAG = NotifyFreeSwapsWorker::class.java.simpleName
    }

    private val NOTIFICATION_ID = 1
    private val channelId = "com.elmerio.faceswap.videoeditor.local-notifications"
    /**
     * Resolved when the worker is constructed, using the app name as the channel's user-visible
     * label.
     */
    private val channelName = applicationContext.resources.getString(R.string.app_name)

    /**
     * Any failure is reported and the work still returns success, so WorkManager never retries it.
     */
    override fun doWork(): Result {
        try {
            triggerNotification()
        } catch (error: Throwable) {
            sentryError(this, "cannot send notification", error)
        }
        return Result.success()
    }

    private fun triggerNotification() {
        // Channels exist only from API 26. Registering an existing channel id again does not
        // create a duplicate.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_DEFAULT
            val notificationChannel = NotificationChannel(channelId, channelName, importance)

            val notificationManager =
                applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(
                notificationChannel
            )
        }

        val intent = Intent(applicationContext, HomeActivity::class.java)
        // These flags start HomeActivity from the non-activity context and clear any activities
        // above an existing instance.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // Request code 1 with FLAG_UPDATE_CURRENT reuses any matching pending intent and updates
        // its extras.
        val pendingIntent = PendingIntent.getActivity(
            applicationContext, 1, intent, PendingIntent.FLAG_UPDATE_CURRENT
        )

        val notificationTitle =
            applicationContext.resources.getString(R.string.notification_full_recovery_title)
        val notificationMessage =
            applicationContext.resources.getString(R.string.notification_full_recovery_message)

        val notificationBuilder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.intercom_push_icon)
            .setContentTitle(notificationTitle)
            .setContentText(notificationMessage)
            .setContentIntent(pendingIntent)
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)

        val notificationManagerCompat = NotificationManagerCompat.from(applicationContext)
        // The fixed id means a later run replaces the shown notification instead of adding
        // another, and auto-cancel removes it once tapped.
        notificationManagerCompat.notify(NOTIFICATION_ID, notificationBuilder.build())
    }
}
