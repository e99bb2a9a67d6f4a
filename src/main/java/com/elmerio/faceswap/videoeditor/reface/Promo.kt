/*
 * Groups a promo's id, title, banner URL, color strings and description.
 */
package com.elmerio.faceswap.videoeditor.reface

data class Promo(
    val id: Long,
    val title: String,

    val banner_url: String,

    val colors: List<String>,

    val description: String
)
