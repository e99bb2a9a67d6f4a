/*
 * Bundles a face id, a promo id and a watermark flag.
 */
package com.elmerio.faceswap.videoeditor.reface

data class PromoRequest(
    val face_id: String,
    val promo_id: Long,
    val has_watermark: Boolean
)
