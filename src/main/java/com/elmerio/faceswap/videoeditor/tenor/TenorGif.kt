/*
 * Holds one Tenor GIF result and makes it Parcelable by hand so it can pass between Android
 * components. writeToParcel and Creator.createFromParcel must handle the fields in the same order
 * and encoding, because a Parcel is read back in sequence with no field names.
 */
package com.elmerio.faceswap.videoeditor.tenor

import android.os.Parcel
import android.os.Parcelable

data class TenorGif(
    val created: Float,
    val hasaudio: Boolean,
    val id: String,
    val media: List<GifFormat>,
    val tags: List<String>,
    val title: String,
    val itemurl: String,
    val hascaption: Boolean,
    val url: String
): Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.apply {
            writeFloat(created)
            // Booleans are stored as 1 or 0, and the reader treats any nonzero int as true.
            writeInt(if (hasaudio) 1 else 0)
            writeString(id)
            // The media count goes first so the reader knows how many GifFormat records to read
            // with repeat.
            writeInt(media.size)
            media.forEach { it.writeToParcel(this, 0) }
            writeStringList(tags)
            writeString(title)
            writeString(itemurl)
            writeInt(if (hascaption) 1 else 0)
            writeString(url)
        }
    }

    class Creator : Parcelable.Creator<TenorGif> {
        override fun createFromParcel(parcel: Parcel) = with(parcel) {
            TenorGif(
                created = readFloat(),
                hasaudio = readInt() != 0,
                id = readString()!!,
                media = mutableListOf<GifFormat>().apply {
                    (GifFormat.CREATOR::createFromParcel).let { create ->
                        repeat(readInt()) { add(create(parcel)) }
                    }
                },
                tags = createStringArrayList()!!,
                title = readString()!!,
                itemurl = readString()!!,
                hascaption = readInt() != 0,
                url = readString()!!
            )
        }

        override fun newArray(size: Int): Array<TenorGif?> = arrayOfNulls(size)
    }

    companion object {
        /**
         * JvmField exposes CREATOR as a static field, which is the name Android's Parcelable
         * machinery looks up.
         */
        @JvmField
        val CREATOR = Creator()
    }
}
