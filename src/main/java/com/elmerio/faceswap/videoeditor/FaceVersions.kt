/*
 * Version labels for promo, gif and image faces, which Config reads as JSON through Gson.
 */
package com.elmerio.faceswap.videoeditor

data class FaceVersions(
        val promo: String,
        val gifs: String,
        val image: String
)
