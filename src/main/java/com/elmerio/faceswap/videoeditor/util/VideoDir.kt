/*
 * Returns the app's files/videos directory, creating it first if absent.
 */
package com.elmerio.faceswap.videoeditor.util

import android.content.Context
import java.io.File

fun videoDir(context: Context): File {
    val dir = File(context.filesDir, "videos")
    if (!dir.exists()) {
        dir.mkdir()
    }
    return dir
}
