/*
 * Carries one non-null image_url string, with data-class equality and copy.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AddImageRequest(
    val image_url: String
) {
}
