/*
 * Pairs face and video coordinates with an id, frame URL and path.
 */
package com.elmerio.faceswap.videoeditor.reface

data class PromoResult(
    val face_params: PromoResultCoords,
    val video_params: PromoResultCoords,

    val id: Long,
    val frame_url: String,
    val swapped_path: String
)
