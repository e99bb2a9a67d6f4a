/*
 * One category's paging progress, the page count and pages loaded, along with its gifs.
 */
package com.elmerio.faceswap.videoeditor.home.category

import com.elmerio.faceswap.videoeditor.data.Gif

data class HomeModuleCategoryPagedContent(
    val id: Long,
    val title: String,
    val pageCount: Int,
    val pagesLoaded: Int,
    val gifs: List<Gif>
)
