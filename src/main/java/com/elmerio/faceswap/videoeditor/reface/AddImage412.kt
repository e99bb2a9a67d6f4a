/*
 * Wraps a single AddImage412Error as the only field of this value.
 */
package com.elmerio.faceswap.videoeditor.reface

data class AddImage412(
    val error: AddImage412Error
) {
}
