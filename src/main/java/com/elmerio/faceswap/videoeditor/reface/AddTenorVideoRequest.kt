/*
 * Pairs a video_url with a tenor_id; both are non-null strings.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AddTenorVideoRequest(
    val video_url: String,
    val tenor_id: String
) {
}
