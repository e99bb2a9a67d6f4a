/*
 * Pairs a video id with persons and a string-to-string-array map.
 */
package com.elmerio.faceswap.videoeditor.swap

import com.elmerio.faceswap.videoeditor.reface.Person

data class VideoToSwap(
        val videoId: String,
        val persons: List<Person>,
        val mapForSwap: Map<String, Array<String>>
)
