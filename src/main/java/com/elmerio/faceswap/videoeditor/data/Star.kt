/*
 * Shares its id with a Gif; time orders the starred gifs.
 */
package com.elmerio.faceswap.videoeditor.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
class Star(
    @PrimaryKey
    val id: Long,
    val time: Long
)
