/*
 * Carries one video entry (id, path, size, detected persons and an MP4 flag) between Android
 * components as a hand-written Parcelable. writeToParcel and CREATOR.createFromParcel must handle
 * the fields in exactly the same order, with the person list preceded by its count. If one side is
 * changed without the other, every later field is read wrongly.
 */
package com.elmerio.faceswap.videoeditor.addgif

import android.os.Parcel
import android.os.Parcelable
import com.elmerio.faceswap.videoeditor.reface.Person

data class UserGif(val video_id: String,
                   val video_path: String,
                   val width: Int,
                   val height: Int,
                   val persons: List<Person>,
                   val isMp4: Boolean) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(video_id)
        parcel.writeString(video_path)
        parcel.writeInt(width)
        parcel.writeInt(height)
        // The count tells createFromParcel how many Person records follow before the MP4 flag.
        parcel.writeInt(persons.size)
        for (person in persons) {
            person.writeToParcel(parcel, 0)
        }
        parcel.writeInt(if (isMp4) 1 else 0)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<UserGif?> = object : Parcelable.Creator<UserGif?> {
            override fun createFromParcel(parcel: Parcel): UserGif? {
                // Kotlin evaluates the arguments left to right, which matches the write order.
                // List(n) reads n persons, and any non-zero int reads back as true.
                return UserGif(parcel.readString()!!, parcel.readString()!!, parcel.readInt(), parcel.readInt(), List(parcel.readInt()) { Person.CREATOR.createFromParcel(parcel) }, parcel.readInt() != 0)
            }

            override fun newArray(size: Int): Array<UserGif?> {
                return arrayOfNulls(size)
            }
        }
    }
}
