/*
 * Pairs a platform string with an id in one value.
 */
package com.elmerio.faceswap.videoeditor.reface

data class RemoveUserDataRequest(
    val platform: String,
    val id: String
)
