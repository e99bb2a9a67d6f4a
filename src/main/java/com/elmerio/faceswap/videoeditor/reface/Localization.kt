/*
 * Holds one optional country string, which may be null.
 */
package com.elmerio.faceswap.videoeditor.reface

data class Localization(
    val country: String?
)
