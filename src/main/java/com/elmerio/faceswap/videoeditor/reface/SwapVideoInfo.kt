/*
 * Immutable record of one swapped video and its status; the generated equals compares facemapping
 * arrays by reference, not by contents.
 */
package com.elmerio.faceswap.videoeditor.reface

data class SwapVideoInfo(
    val id: String,
    val video_path: String,
    val original_video_id: String,
    val facemapping: Map<String, Array<String>>,
    val has_watermark: Boolean,
    val processing_time: Float,
    val status: Int,
    val status_description: String
)
