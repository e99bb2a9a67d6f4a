/*
 * Takes a Config and exposes onComplete for a Play services Task<Void> result.
 */
package com.elmerio.faceswap.videoeditor

import com.google.android.gms.tasks.Task

internal class ConfigCompleteListener(
        private val config: Config
) {
    fun onComplete(task: Task<Void>) {
    }
}
