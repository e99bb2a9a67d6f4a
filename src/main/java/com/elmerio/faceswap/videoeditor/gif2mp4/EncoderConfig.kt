package com.elmerio.faceswap.videoeditor.gif2mp4

/**
 * Video size in pixels (even), frame rate, bits per second and seconds between key frames.
 */
data class EncoderConfig(
    val width: Int,
    val height: Int,
    val fps: Float,
    val bitRate: Int,
    val iFrameInterval: Int
)
