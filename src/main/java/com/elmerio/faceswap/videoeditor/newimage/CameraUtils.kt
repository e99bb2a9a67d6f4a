package com.elmerio.faceswap.videoeditor.newimage

import android.util.Size
import kotlin.math.abs

/**
 * Picks the size within 0.1 of the w/h ratio whose height is nearest h. Ties keep the earlier
 * size. If no size passes, ratio is ignored. An empty list throws at the final !!.
 */
fun getNearestPictureSize(sizes: List<Size>, w: Int, h: Int): Size {
    val targetRatio = w.toDouble() / h
    var optimalSize: Size? = null
    var minDiff = Int.MAX_VALUE

    // Find the Size that closest device resolution
    for (size in sizes) {
        // Example: 1280x720 gives 1.778, matching a 1920x1080 request, with a height gap of 360.
        val sizeRatio = size.width.toDouble() / size.height
        if (abs(sizeRatio - targetRatio) > 0.1) {
            continue
        }
        if (abs(size.height - h) < minDiff) {
            optimalSize = size
            minDiff = abs(size.height - h)
        }
    }

    // If no size that closest to screen found, just matched with the height screen
    if (optimalSize == null) {
        minDiff = Int.MAX_VALUE
        for (size in sizes) {
            if (abs(size.height - h) < minDiff) {
                optimalSize = size
                minDiff = abs(size.height - h)
            }
        }
    }
    return optimalSize!!
}

/**
 * Returns the tallest size within limit whose ratio is within 0.1 of w/h, else the tallest within
 * limit. Throws at !! when no size fits the limit.
 */
fun getLargestPictureSize(sizes: List<Size>, w: Int, h: Int, limit: Int): Size {
    val targetRatio = w.toDouble() / h
    var optimalSize: Size? = null
    var maxHeight = 0

    // Picture Size to process the photo
    // Must Provide the biggest image
    // Sizes above the limit are skipped
    val sizesWithinLimit = sizes.filter { it.width <= limit && it.height <= limit }

    // Find the Size that closest device resolution
    for (size in sizesWithinLimit) {
        val sizeRatio = size.width.toDouble() / size.height
        if (abs(sizeRatio -  targetRatio) > 0.1) {
            continue
        }
        if (size.height > maxHeight) {
            optimalSize = size
            maxHeight = size.height
        }
    }

    if (optimalSize == null) {
        maxHeight = 0
        for (size in sizesWithinLimit) {
            if (size.height > maxHeight) {
                optimalSize = size
                maxHeight = size.height
            }
        }
    }

    return optimalSize!!
}
