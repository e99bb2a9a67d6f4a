/*
 * Schedules and cancels one-shot WorkManager jobs for a given worker class, grouped under a tag.
 */
package com.elmerio.faceswap.videoeditor.notification

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class Notifications(private val context: Context) {

    /**
     * The delay is in seconds, and the tag is what cancel later matches against.
     */
    fun schedule(tag: String, delay: Long, clazz: Class<out ListenableWorker>) {
        WorkManager.getInstance(context).enqueue(
            OneTimeWorkRequest.Builder(clazz)
                .setInitialDelay(delay, TimeUnit.SECONDS)
                .addTag(tag)
                .build()
        )
    }

    fun cancel(tag: String) {
        WorkManager.getInstance(context).cancelAllWorkByTag(tag)
    }

}
