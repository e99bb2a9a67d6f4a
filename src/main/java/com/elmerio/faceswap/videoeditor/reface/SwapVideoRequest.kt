/*
 * Immutable request naming a video, its face mapping, a watermark flag and an async flag.
 */
package com.elmerio.faceswap.videoeditor.reface

data class SwapVideoRequest(
    val video_id: String,
    val facemapping: Map<String, Array<String>>,
    val has_watermark: Boolean,
    val async: Boolean
)
