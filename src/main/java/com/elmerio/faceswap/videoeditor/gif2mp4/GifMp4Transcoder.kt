/*
 * Converts a GIF into an MP4 by decoding frames with GifDecoder and feeding each bitmap and its
 * timestamp to a FrameEncoder built over an Mp4FrameMuxer. terminate may be called from another
 * thread. The frame loop then stops, and the partly written file is deleted after cleanup.
 */
package com.elmerio.faceswap.videoeditor.gif2mp4

import android.net.Uri
import android.util.Log
import java.io.File

class GifMp4Transcoder {
    companion object {
        private val TAG = GifMp4Transcoder::class.java.simpleName
    }

    /**
     * Volatile, so a stop set on another thread is seen by the loop in transcode.
     */
    @Volatile private var stop = false

    fun terminate() {
        stop = true
    }

    fun isTerminated(): Boolean = stop

    fun transcode(gifUri: Uri, mp4File: File) {

        val started = System.currentTimeMillis()

        val decoder = GifDecoder()
        var frameEnc: FrameEncoder? = null
        try {
            decoder.load(gifUri)
            val gifInfo = decoder.info()

            // Odd dimensions are rounded up to even ones, so 321 becomes 322.
            val w = toEven(gifInfo.width)
            val h = toEven(gifInfo.height)

            Log.d(TAG, "loaded gif $gifInfo")

            // Bit rate is fps times pixel count, so 24 fps at 320 by 240 gives 1,843,200.
            val bitRate = 1 * gifInfo.fps * w * h
            val encoderConfig = EncoderConfig(w, h, gifInfo.fps, bitRate.toInt(), 1)
            val mp4 = Mp4FrameMuxer(mp4File.path)
            frameEnc = FrameEncoder(mp4, encoderConfig)
            frameEnc.start()

            while (decoder.hasNextFrame() && !stop) {
                val frame = decoder.renderNextFrame()
                Log.d(TAG, frame.toString())
                val pts = frame.pts * 1000 /* ms -> us */
                frameEnc.createFrame(frame.bitmap, pts)
            }
        } finally {
            // This runs on failure too, and frameEnc is still null if loading throws before it is
            // built.
            decoder.release()
            frameEnc?.release()
            if (stop) {
                mp4File.delete()
            }
        }

        if (!stop) {
            Log.d(TAG, "transcoding took ${System.currentTimeMillis() - started} ms")
        }
    }

    private fun toEven(n: Int): Int {
        return if (n and 1 == 1) {
            n+1
        } else {
            n
        }
    }
}
