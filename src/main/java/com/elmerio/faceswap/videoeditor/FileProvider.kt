/*
 * Subclasses the AndroidX FileProvider under a fixed authority; getUri turns a File into a content
 * Uri for that authority, which must match the provider declared in the manifest.
 */
package com.elmerio.faceswap.videoeditor

import android.content.Context
import android.net.Uri
import java.io.File

class FileProvider : androidx.core.content.FileProvider() {
    companion object {
        const val AUTHORITY = "com.elmerio.faceswap.videoeditor.FileProvider"

        fun getUri(context: Context, file: File): Uri = androidx.core.content.FileProvider.getUriForFile(context, AUTHORITY, file)
    }
}
