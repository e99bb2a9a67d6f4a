package com.elmerio.faceswap.videoeditor.reface

import com.elmerio.faceswap.videoeditor.data.Gif

/**
 * The first page of a category's gifs, and how many pages it has.
 */
data class HomeModuleCategoryContent(
    val id: Long,
    val title: String,
    val page_count: Int,
    val gifs: List<Gif>
)
