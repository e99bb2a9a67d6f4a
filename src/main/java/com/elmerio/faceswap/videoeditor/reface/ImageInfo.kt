package com.elmerio.faceswap.videoeditor.reface

/**
 * Size of the image as the server saw it, and the faces found in it by id.
 */
data class ImageInfo(
    val width: Int,
    val height: Int,
    val faces: Map<String, Face>
)
