/*
 * Carries eleven MediaObject renditions and makes them Parcelable by writing each one in a fixed
 * sequence and reading them back in that same sequence. No tags or counts are written at this
 * level, so field order alone decides which rendition is which.
 */
package com.elmerio.faceswap.videoeditor.tenor

import android.os.Parcel
import android.os.Parcelable

data class GifFormat(
    val gif: MediaObject,
    val mediumgif: MediaObject,
    val tinygif: MediaObject,
    val nanogif: MediaObject,
    val mp4: MediaObject,
    val loopedmp4: MediaObject,
    val tinymp4: MediaObject,
    val nanomp4: MediaObject,
    val webm: MediaObject,
    val tinywebm: MediaObject,
    val nanowebm: MediaObject
): Parcelable {

    /**
     * Each rendition is written with MediaObject's own writer, and the order here must match the
     * argument order in createFromParcel; swapping two lines would silently swap renditions rather
     * than fail.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        gif.writeToParcel(parcel, 0)
        mediumgif.writeToParcel(parcel, 0)
        tinygif.writeToParcel(parcel, 0)
        nanogif.writeToParcel(parcel, 0)
        mp4.writeToParcel(parcel, 0)
        loopedmp4.writeToParcel(parcel, 0)
        tinymp4.writeToParcel(parcel, 0)
        nanomp4.writeToParcel(parcel, 0)
        webm.writeToParcel(parcel, 0)
        tinywebm.writeToParcel(parcel, 0)
        nanowebm.writeToParcel(parcel, 0)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<GifFormat> {
        override fun createFromParcel(parcel: Parcel): GifFormat {
            // Kotlin evaluates arguments left to right, so the first read fills gif and the
            // eleventh fills nanowebm, mirroring writeToParcel.
            return GifFormat(
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel),
                    MediaObject.CREATOR.createFromParcel(parcel)
            )
        }

        override fun newArray(size: Int): Array<GifFormat?> {
            return arrayOfNulls(size)
        }
    }
}
