/*
 * Immutable record holding a flag and two recovery values stored as Long.
 */
package com.elmerio.faceswap.videoeditor.reface

data class SwapsLimit460(
    val is_bro: Boolean,
    val next_recovery: Long,
    val full_recovery: Long
)
