/*
 * Describes one media rendition and flattens it to a Parcel as preview, url, the dims list,
 * duration and size, read back in the same order. The dims list is written as a length followed by
 * its elements so the reader knows how many to take.
 */
package com.elmerio.faceswap.videoeditor.tenor

import android.os.Parcel
import android.os.Parcelable

data class MediaObject(
    val preview: String,
    val url: String,
    val dims: List<Int>,
    val duration: Float,
    val size: Int
): Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(preview)
        parcel.writeString(url)
        // For example, dims [498, 280] is written as 2, 498, 280.
        dims.run {
            parcel.writeInt(this.size)
            forEach {
                parcel.writeInt(it)
            }
        }
        parcel.writeFloat(duration)
        parcel.writeInt(size)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<MediaObject> {
        override fun createFromParcel(parcel: Parcel): MediaObject {
            // The !! throws if the parcel holds a null string at this position.
            val preview = parcel.readString()!!
            val url = parcel.readString()!!
            var dimsCount = parcel.readInt()
            val dims = ArrayList<Int>(dimsCount)
            // Counts down from the stored length, so a length of zero leaves dims empty.
            while (dimsCount != 0) {
                dims.add(parcel.readInt())
                dimsCount--
            }
            val duration = parcel.readFloat()
            val size = parcel.readInt()
            return MediaObject(preview, url, dims, duration, size)
        }

        override fun newArray(size: Int): Array<MediaObject?> {
            return arrayOfNulls(size)
        }
    }
}
