/*
 * Holds one page of trending GIFs, where next is the position token for the following page.
 */
package com.elmerio.faceswap.videoeditor.tenor

data class TrendingGifs(
    val next: String,
    val results: List<TenorGif>
)
