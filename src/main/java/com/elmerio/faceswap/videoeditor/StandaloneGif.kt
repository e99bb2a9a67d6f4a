package com.elmerio.faceswap.videoeditor

/**
 * A server gif swapped on its own (the onboarding one): the video's id and the id of the person in
 * it, also read as videoId and personId.
 */
data class StandaloneGif(
        val serializedFaces: String,
        val video: String
) {
    val videoId: String
        get() = video

    val personId: String
        get() = serializedFaces
}
