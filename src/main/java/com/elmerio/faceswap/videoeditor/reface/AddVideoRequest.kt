/*
 * Bundles a video_url, float from and to bounds, and a preprocess flag.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AddVideoRequest(
    val video_url: String,
    val from: Float,
    val to: Float,
    val preprocess: Boolean
) {
}
