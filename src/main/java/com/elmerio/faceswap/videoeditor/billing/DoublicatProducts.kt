/*
 * Names the store product ids the billing code uses and groups them: SKUS_WITH_TRIAL picks which
 * purchases are logged as trial starts, SKUS_ONE_TIME the non-subscription purchase.
 */
package com.elmerio.faceswap.videoeditor.billing

/**
 * Используемые продукты в Google Play
 */
object DoublicatProducts {

    /**
     * Each id is matched exactly against store SKUs, so changing one string targets another
     * product.
     */
    const val SKU_BRO_WEEKLY_399 = "com.elmerio.faceswap.videoeditor.bro_weekly_399"

    const val SKU_BRO_WEEKLY_299 = "com.elmerio.faceswap.videoeditor.bro_weekly_299"

    const val SKU_BRO_MONTHLY_699 = "com.elmerio.faceswap.videoeditor.bro_monthly_699"

    const val SKU_BRO_ANNUAL_3999 = "com.elmerio.faceswap.videoeditor.bro_annual_3999"

    const val SKU_BRO_ANNUAL_50_OFF_1999 = "com.elmerio.faceswap.videoeditor.bro_annual_50off_1999"

    const val SKU_BRO_ONETIME_299 = "com.elmerio.faceswap.videoeditor.bro_onetime_299"

    /**
     * SKU с пробным периодом
     */
    val SKUS_WITH_TRIAL = setOf(
        SKU_BRO_ANNUAL_50_OFF_1999,
        SKU_BRO_WEEKLY_299
    )

    /**
     * одноразовые покупки
     */
    val SKUS_ONE_TIME = setOf(
        SKU_BRO_ONETIME_299
    )
}
