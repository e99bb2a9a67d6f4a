/*
 * Carries a person id and a preview URL and makes them Parcelable. writeToParcel writes the two
 * strings in order, and Creator reads them back in that same order, so both sides must change
 * together.
 */
package com.elmerio.faceswap.videoeditor.reface

import android.os.Parcel
import android.os.Parcelable

data class Person(
    val person_id: String,
    val preview_url: String
): Parcelable {
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(person_id)
        parcel.writeString(preview_url)
    }

    override fun describeContents(): Int = 0

    class Creator : Parcelable.Creator<Person> {
        /**
         * The !! checks mean a parcel holding a null string throws NullPointerException.
         */
        override fun createFromParcel(parcel: Parcel) = Person(
            parcel.readString()!!,
            parcel.readString()!!
        )

        override fun newArray(size: Int): Array<Person?> = arrayOfNulls(size)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Person> = Creator()
    }
}
