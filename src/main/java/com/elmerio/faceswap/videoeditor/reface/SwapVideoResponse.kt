/*
 * Immutable reply to a swap; videoInfo is nullable, so readers must handle the case where it is
 * absent.
 */
package com.elmerio.faceswap.videoeditor.reface

data class SwapVideoResponse(
    val success: Boolean,
    val video_id: String,
    val facemapping: Map<String, Array<String>>,
    val swap_image_id: String,
    val videoInfo: SwapVideoInfo?,
    val swapped_video_id: String,
    val time_to_wait: Int
)
