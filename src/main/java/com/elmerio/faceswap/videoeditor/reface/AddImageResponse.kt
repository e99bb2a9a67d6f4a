/*
 * Groups an id, image_path, ImageInfo and success flag into one value.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AddImageResponse(
    val id: String,
    val image_path: String,
    val imageInfo: ImageInfo,
    val success: Boolean
) {
}
