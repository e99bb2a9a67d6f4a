/*
 * Decodes bitmaps in three ways. JPEG bytes are turned upright by their EXIF orientation and can
 * be mirrored. Content URIs are downsampled to fit a maximum side. Remote URLs are loaded through
 * Picasso as a Single. Where a transformed copy is made, the intermediate bitmap is recycled and
 * only the copy is returned.
 */
package com.elmerio.faceswap.videoeditor.util

import android.content.ContentResolver
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.net.Uri
import android.util.Log
import androidx.exifinterface.media.ExifInterface
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.reactivex.Completable
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.io.ByteArrayInputStream
import java.io.FileNotFoundException
import java.io.IOException

private const val TAG = "bitmapUtils"

@Throws(IOException::class)
fun decodeJpeg(data: ByteArray, flip: Boolean): Bitmap {
    val rotation = getImageRotation(ExifInterface(ByteArrayInputStream(data)))
    val bmp = BitmapFactory.decodeByteArray(data, 0, data.size)
    if (rotation == 0 && !flip) {
        return bmp
    } else {
        val result = rotatedBitmap(bmp, rotation, flip)
        // The rotated copy is a separate bitmap, so the decoded source is recycled here.
        bmp.recycle()
        return result
    }
}

private fun getImageRotation(exif: ExifInterface): Int {
    var rotationDegrees = 0
    // Only the four pure-rotation values map to degrees; mirrored, transposed, transverse or
    // undefined orientations leave 0.
    when (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
        ExifInterface.ORIENTATION_NORMAL -> rotationDegrees = 0
        ExifInterface.ORIENTATION_ROTATE_90 -> rotationDegrees = 90
        ExifInterface.ORIENTATION_ROTATE_180 -> rotationDegrees = 180
        ExifInterface.ORIENTATION_ROTATE_270 -> rotationDegrees = 270
    }
    return rotationDegrees
}

fun rotatedBitmap(bitmap: Bitmap, degrees: Int, flip: Boolean): Bitmap {
    val mtx = Matrix()
    mtx.setRotate(degrees.toFloat())
    if (flip) {
        // The mirror is applied after the rotation, flipping the rotated image left to right.
        mtx.postScale(-1f, 1f)
    }
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, mtx, true)
}

/**
 * The fetch first warms Picasso's cache. Once it completes, toSingle loads the same URL with a
 * blocking get on an io thread.
 */
fun cachedBitmap(url: String): Single<Bitmap> = Completable.create { emitter ->
    val cb = object : Callback {
        override fun onSuccess() {
            Log.v(TAG, "onSuccess $url")
            emitter.onComplete()
        }

        override fun onError(e: Exception?) {
            Log.v(TAG, "onError $url")
            emitter.tryOnError(e ?: Exception("cannot load image via Picasso"))
        }
    }
    // A fresh tag per call lets cancelTag stop only this fetch.
    val tag = Object()
    Log.v(TAG, "fetch0 $url")
    Picasso.get()
        .load(url)
        .tag(tag)
        .fetch(cb)
    Log.v(TAG, "fetch1 $url")
    emitter.setCancellable {
        Log.v(TAG, "setCancellable $url")
        if (!emitter.isDisposed) {
            Picasso.get().cancelTag(tag)
        }
    }
}
    .unsubscribeOn(AndroidSchedulers.mainThread())
    .observeOn(Schedulers.io())
    .toSingle { Picasso.get().load(url).get() }

@Throws(FileNotFoundException::class, IOException::class, OutOfMemoryError::class)
fun decodeScaled(resolver: ContentResolver, uri: Uri, maxSize: Int): Bitmap? {
    val options = BitmapFactory.Options()
    options.inJustDecodeBounds = true
    // First pass only reads the image bounds
    val input = resolver.openInputStream(uri) ?: return null
    input.use { BitmapFactory.decodeStream(it, null, options) }
    // When the bounds decode cannot read the image it leaves -1 here, so unreadable input returns
    // null.
    if (options.outWidth == -1 || options.outHeight == -1) {
        return null
    }
    val maxDim = Math.max(options.outWidth, options.outHeight)
    val optionsScaled = BitmapFactory.Options()
    // This is an integer ratio that the decoder rounds down to a power of two. For example, a
    // 5000x2500 image with maxSize 1000 gives 5, decoded at 4 as 1250x625.
    optionsScaled.inSampleSize = maxDim / maxSize
    val bmp = resolver.openInputStream(uri)
        ?.use { BitmapFactory.decodeStream(it, null, optionsScaled) } ?: return null
    val ratio: Double = Math.min(maxSize.toDouble() / bmp.width, maxSize.toDouble() / bmp.height)
    // Continuing the example, the ratio is min(0.8, 1.6) = 0.8, so the bitmap is scaled to
    // 1000x500. A bitmap already within maxSize is returned as is.
    return if (ratio < 1) {
        val scaledBmp = Bitmap.createScaledBitmap(bmp,
            (bmp.width * ratio).toInt(),
            (bmp.height * ratio).toInt(),
            true)
        bmp.recycle()
        scaledBmp
    } else {
        bmp
    }
}
