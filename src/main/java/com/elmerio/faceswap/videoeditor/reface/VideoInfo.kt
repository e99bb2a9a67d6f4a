/*
 * Immutable value bundling an id, a path, a list of Person, a status and the two dimensions.
 */
package com.elmerio.faceswap.videoeditor.reface

data class VideoInfo(
    val id: String,
    val path: String,
    val persons: List<Person>,
    val status: Int,
    val width: Int,
    val height: Int
)
