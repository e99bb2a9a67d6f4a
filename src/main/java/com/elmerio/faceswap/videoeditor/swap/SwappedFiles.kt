/*
 * Groups four deferred results: an integer wait time and three output files.
 */
package com.elmerio.faceswap.videoeditor.swap

import io.reactivex.Single
import java.io.File

data class SwappedFiles(
    val timeToWaitMp4: Single<Int>,
    val mp4: Single<File>,
    val mp4Story: Single<File>,
    val gif: Single<File>
)
