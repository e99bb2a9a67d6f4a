/*
 * Holds one GIF record with its persons, paths and pixel size, and converts it to the Gif model.
 */
package com.elmerio.faceswap.videoeditor.reface

import com.elmerio.faceswap.videoeditor.data.Gif

data class ApiGif(
    val id: Long,
    val persons: List<Person>,
    val video_id: String,
    val video_preview: String?,
    val path: String,
    val webp_path: String,
    val width: Int,
    val height: Int
) {
    /**
     * Arguments are passed by position, so their order must match Gif's constructor; video_preview
     * is not passed.
     */
    fun toGif(): Gif{
        return Gif(
            id,
            video_id,
            path,
            webp_path,
            width,
            height,
            persons
        )
    }
}
