/*
 * Keeps one JPEG per face id, named id.jpg, in a faces folder under filesDir, and returns a file
 * Uri for each saved image.
 */
package com.elmerio.faceswap.videoeditor.data

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

class FaceImageStorage(context: Context) {

    private val dir = File(context.filesDir, "faces").also {
        if (!it.exists()) {
            it.mkdir()
        }
    }

    /**
     * Saving under the same id overwrites the earlier file; JPEG quality is 90 of 100.
     */
    fun add(id: String, bitmap: Bitmap): Uri {
        val file = file(id)

        FileOutputStream(file).use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, it)
        }

        return Uri.fromFile(file)
    }

    fun delete(id: String) {
        file(id).delete()
    }

    fun deleteAll() {
        dir.listFiles()?.forEach {
            it.delete()
        }
    }

    private fun file(id: String) = File(dir, "$id.jpg")

}
