/*
 * Writes encoded video samples into an MP4 file with one track. start must be called with the
 * track format before any muxVideoFrame, and release stops the muxer and closes the file.
 */
package com.elmerio.faceswap.videoeditor.gif2mp4

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import java.nio.ByteBuffer

/**
 * MP4 muxer wrapper for a single video track.
 */
class Mp4FrameMuxer(path: String?) {
    private val mMuxer: MediaMuxer = MediaMuxer(path!!, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
    private var mVideoTrackIndex = 0
    var isStarted: Boolean = false
        private set

    fun start(format: MediaFormat) {
        // MediaMuxer needs its tracks added before start, and the returned index is used for every
        // later sample.
        mVideoTrackIndex = mMuxer.addTrack(format)
        mMuxer.start()
        isStarted = true
    }

    fun muxVideoFrame(encodedData: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
        // Narrows the buffer to exactly the encoded sample that bufferInfo describes before
        // writing it.
        encodedData.position(bufferInfo.offset)
        encodedData.limit(bufferInfo.offset + bufferInfo.size)
        mMuxer.writeSampleData(mVideoTrackIndex, encodedData, bufferInfo)
    }

    fun release() {
        mMuxer.stop()
        mMuxer.release()
    }
}
