/*
 * Pairs a success flag with a non-null VideoInfo in one value.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AddVideoResponse(
    val success: Boolean,
    val videoInfo: VideoInfo
) {
}
