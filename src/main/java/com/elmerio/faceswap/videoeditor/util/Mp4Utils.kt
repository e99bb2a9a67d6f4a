/*
 * Wraps FFmpeg runs, a GPUMp4Composer pass and MediaMetadataRetriever probes as RxJava
 * Completables for video post-processing. repeatIfShort reads the clip length with
 * getVideoDuration, then either renames the clip into place or hands it to repeatMp4, which loops
 * it by stream copy to a target length. convertToGif probes the streams to build a palette filter
 * graph. makeNewRatio derives a larger frame from getVideoResolution and re-renders through the
 * composer.
 */
package com.elmerio.faceswap.videoeditor.util

import android.media.MediaMetadataRetriever
import android.util.Log
import android.util.Size
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_CANCEL
import com.arthenica.mobileffmpeg.Config.RETURN_CODE_SUCCESS
import com.arthenica.mobileffmpeg.FFmpeg
import com.arthenica.mobileffmpeg.StreamInformation
import com.daasuu.gpuv.composer.GPUMp4Composer
import io.reactivex.Completable
import java.io.File
import java.io.IOException
import kotlin.io.createTempFile
import kotlin.io.writeText

private const val TAG = "mp4Utils"

fun repeatMp4(inputFile: File, outputFile: File, duration: Float): Completable {
    // The FFmpeg calls block the subscribing thread. Disposal triggers FFmpeg.cancel(), which
    // makes execute return RETURN_CODE_CANCEL; that path only records a breadcrumb and emits
    // nothing.
    return Completable.create {
        it.setCancellable {
            FFmpeg.cancel()
        }

        val listFile: File
        try {
            // The concat list names the input 50 times, so the source is at most 50 copies long
            // before -t trims it: a 2.5 s clip with duration 10 reads as 125 s and is cut to 10 s.
            listFile = createTempFile().apply {
                val inputFilePath = inputFile.absolutePath
                writeText("file '$inputFilePath'\n".repeat(50))
            }
        } catch (e: Throwable) {
            it.tryOnError(Exception("repeatMp4 cannot create listfile", e))
            return@create
        }

        // -safe 0 lets the concat demuxer accept absolute paths, and -c copy joins the copies
        // without re-encoding.
        val command = "-y -f concat -safe 0 -i $listFile -c copy -t $duration -f mp4 $outputFile"
        if (!it.isDisposed) {
            val rc = FFmpeg.execute(command)

            if (rc != RETURN_CODE_SUCCESS) {
                if (rc == RETURN_CODE_CANCEL) {
                    breadcrumb(TAG, "repeatMp4 cancelled by user.")
                } else {
                    Log.d(TAG, FFmpeg.getLastCommandOutput())
                    // tryOnError drops an error that arrives after disposal instead of sending it
                    // to the global RxJava error handler.
                    it.tryOnError(FFmpegException("repeatMp4 failed with exitCode=$rc"))
                }
            } else {
                breadcrumb(TAG, "repeatMp4 completed successfully.")
                it.onComplete()
            }
        }

        listFile.delete()
    }
}

fun repeatIfShort(inputFile: File, outputFile: File, minDuration: Float): Completable {
    // defer postpones the delete and the metadata read until subscription, and an IOException from
    // getVideoDuration becomes onError.
    return Completable.defer {
        if (outputFile.exists()) outputFile.delete()

        val duration = getVideoDuration(inputFile.absolutePath)
        // Only strictly longer clips are moved, so the input is gone afterward: with minDuration
        // 5, a 6 s clip is renamed, while a 3 s or exactly 5 s clip is looped and trimmed to 5 s.
        if (duration > minDuration) {
            if (!inputFile.renameTo(outputFile)) {
                Completable.error(Exception("repeatIfShort: cannot rename $inputFile to $outputFile"))
            } else {
                Completable.complete()
            }
        } else {
            repeatMp4(inputFile, outputFile, minDuration)
        }
    }
}

/*
 If the video's frame rate is above maxFps, it is reduced to maxFps first.
 The stream is then split into two pads, 'a' and 'b':
 'a' goes to palettegen to generate a palette 'p',
 'b' and 'p' go to the paletteuse filter.
*/
fun convertToGif(inputFile: File, outputFile: File, maxFps: Float): Completable {
    return Completable.create {
        it.setCancellable {
            FFmpeg.cancel()
        }

        val inputFileStreamInformation = FFmpeg.getMediaInformation(inputFile.absolutePath)

        if (inputFileStreamInformation != null) {
            val streams: List<StreamInformation> = inputFileStreamInformation.streams
            // first throws NoSuchElementException when there is no video stream, and
            // Completable.create turns that into onError.
            val videoStream = streams.first { streamInformation -> streamInformation.type == "video" }
            val fps = videoStream.averageFrameRate.toFloat()

            // The 0.1 margin tolerates rates just over the cap: with maxFps 30, a 30.03 fps stream
            // keeps its rate while 30.2 fps is resampled to 30.
            val filter = if (fps > maxFps + 0.1) {
                "[0:v]fps=$maxFps[f];[f]split[a][b]"
            } else {
                "[0:v]split[a][b]"
            }

            val command =
                "-y -i $inputFile -filter_complex $filter;[a]palettegen[p];[b][p]paletteuse=dither=bayer:bayer_scale=3 -f gif $outputFile"
            if (!it.isDisposed) {
                val rc = FFmpeg.execute(command)

                if (rc != RETURN_CODE_SUCCESS) {
                    if (rc == RETURN_CODE_CANCEL) {
                        breadcrumb(TAG, "convertToGif cancelled by user.")
                    } else {
                        Log.d(TAG, FFmpeg.getLastCommandOutput())
                        it.tryOnError(FFmpegException("convertToGif failed with exitCode=$rc"))
                    }
                } else {
                    breadcrumb(TAG, "convertToGif completed successfully.")
                    it.onComplete()
                }
            }
        } else {
            it.tryOnError(FFmpegException("convertToGif failed. could not get media info"))
        }
    }
}

fun makeNewRatio(inputFile: File, outputFile: File, newRatio: Float): Completable {
    return Completable.create {
        val videoSize = getVideoResolution(inputFile.path)
        val ratio = videoSize.width.toFloat() / videoSize.height
        // One side grows, through roundToEven, so width/height reaches newRatio: with newRatio 1,
        // both 1920x1080 (first branch) and 1080x1920 (second branch) become 1920x1920.
        val targetSize = if (ratio > newRatio) {
            Size(videoSize.width, (roundToEven(ratio * videoSize.height / newRatio)))
        } else {
            Size((roundToEven(videoSize.width / ratio * newRatio)), videoSize.height)
        }

        val videoProcessor = GPUMp4Composer(inputFile.path, outputFile.path)
            .size(targetSize.width, targetSize.height)
            .listener(object : GPUMp4Composer.Listener {
                override fun onProgress(progress: Double) {
                    Log.d(TAG, "onProgress = $progress")
                }

                override fun onCompleted() {
                    Log.d(TAG, "onCompleted()")
                    it.onComplete()
                }

                override fun onCanceled() {
                    Log.d(TAG, "onCanceled()")
                }

                override fun onFailed(exception: Exception) {
                    Log.e(TAG, "onFailed()", exception)
                    it.tryOnError(exception)
                }
            })
            .start()

        // Registered after start(), so disposal stops the running composer through cancel().
        it.setCancellable {
            videoProcessor.cancel()
        }
    }
}

/**
 * Without the JvmName, the receiver becomes the first parameter, and this would clash on the JVM
 * with makeNewRatio(File, File, Float).
 */
@JvmName("makeNewRatioOf")
fun File.makeNewRatio(outputFile: File, newRatio: Float): Completable = makeNewRatio(this, outputFile, newRatio)

@Throws(IOException::class)
fun getVideoResolution(path: String): Size {
    // Integer.valueOf throws NumberFormatException if either key is missing; finally still
    // releases the retriever.
    val (width, height) = MediaMetadataRetriever().run {
        try {
            setDataSource(path)
            Pair(
                Integer.valueOf(extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)),
                Integer.valueOf(extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            )
        } finally {
            release()
        }
    }
    return Size(width, height)
}

@JvmName("getVideoResolutionOf")
fun String.getVideoResolution(): Size = getVideoResolution(this)

@Throws(IOException::class)
fun getVideoDuration(path: String): Float {
    val duration = MediaMetadataRetriever().run {
        try {
            setDataSource(path)
            extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
        } finally {
            release()
        }
    }
    // The metadata value is in milliseconds, so "12345" gives 12.345, and a missing value gives 0.
    return (duration ?: "0").toFloat() / 1000
}
