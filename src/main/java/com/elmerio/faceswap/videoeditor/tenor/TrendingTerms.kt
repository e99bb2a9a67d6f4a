/*
 * Holds the list of terms that Gson parses from search-suggestion and trending-term responses.
 */
package com.elmerio.faceswap.videoeditor.tenor

data class TrendingTerms(
    val results: List<String>
)
