/*
 * Room row for a saved face; versions is kept in one TEXT column.
 */
package com.elmerio.faceswap.videoeditor.data

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Face(
    @PrimaryKey
    val id: String,
    val versions: List<String>,
    val sourceImageId: String,
    val imageUrl: String,
    val creationTime: Long,
    val lastUsedTime: Long
)
