package com.elmerio.faceswap.videoeditor.promo

/** Promo card id. */
const val PROMO_ID = "com.elmerio.faceswap.videoeditor.PROMO_ID"

/** Promo card title. */
const val PROMO_TITLE = "com.elmerio.faceswap.videoeditor.PROMO_TITLE"
