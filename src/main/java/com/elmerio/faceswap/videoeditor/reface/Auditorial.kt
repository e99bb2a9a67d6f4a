/*
 * Holds an id, a title and an icon string as one immutable value.
 */
package com.elmerio.faceswap.videoeditor.reface

data class Auditorial(
    val id: Long,
    val title: String,
    val icon: String
) {
}
