/*
 * Room row for a gif that can also travel in a Parcel. For Room, persons goes to a text column
 * through PersonsTypeConverter. In the Parcel form, each Person is written with its own
 * writeToParcel and read back with Person.CREATOR.
 */
package com.elmerio.faceswap.videoeditor.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.elmerio.faceswap.videoeditor.reface.Person
import java.util.ArrayList

@Entity
data class Gif(
    @PrimaryKey
    val id: Long,
    val video_id: String,
    val path: String,
    val webp_path: String,
    val width: Int,
    val height: Int,
    val persons: List<Person>
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here must match the reads in createFromParcel; persons is written as a count
     * followed by each Person.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(id)
        dest.writeString(video_id)
        dest.writeString(path)
        dest.writeString(webp_path)
        dest.writeInt(width)
        dest.writeInt(height)
        dest.writeInt(persons.size)
        persons.forEach {
            it.writeToParcel(dest, 0)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Gif> = object : Parcelable.Creator<Gif> {
            override fun createFromParcel(parcel: Parcel): Gif {
                val id = parcel.readLong()
                // The !! throws if a string was written as null, so every string field must be
                // non-null when parcelled.
                val videoId = parcel.readString()!!
                val path = parcel.readString()!!
                val webpPath = parcel.readString()!!
                val width = parcel.readInt()
                val height = parcel.readInt()
                // Reads exactly personsSize Person entries: a count of 2 reads two Persons and
                // leaves the Parcel just after the second.
                var personsSize = parcel.readInt()
                val persons = ArrayList<Person>(personsSize)
                while (personsSize != 0) {
                    persons.add(Person.CREATOR.createFromParcel(parcel))
                    personsSize--
                }
                return Gif(id, videoId, path, webpPath, width, height, persons)
            }

            override fun newArray(size: Int): Array<Gif?> {
                return arrayOfNulls(size)
            }
        }
    }
}
