package com.elmerio.faceswap.videoeditor.reface

/**
 * One block of the home screen; type tells what content holds.
 */
open class HomeModule<T>(
    val type: String,
    val id: Long,
    val content: T
)
