/*
 * Holds an integer x, y position and a width, with no height.
 */
package com.elmerio.faceswap.videoeditor.reface

data class PromoResultCoords(
    val x: Int,
    val y: Int,
    val width: Int
)
