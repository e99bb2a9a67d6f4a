/*
 * An exception type for FFmpeg failures that carries only a message and no cause.
 */
package com.elmerio.faceswap.videoeditor.util

class FFmpegException(msg: String) : Exception(msg)
