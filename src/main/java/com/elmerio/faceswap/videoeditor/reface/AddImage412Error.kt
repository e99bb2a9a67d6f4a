/*
 * Pairs an integer code with a message string; neither may be null.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AddImage412Error(
    val code: Int,
    val message: String
) {
}
