package com.elmerio.faceswap.videoeditor.reface

/**
 * The free swaps are used up. nextRecovery and fullRecovery are seconds until the next swap and
 * until all swaps come back.
 */
class FreeSwapsLimitException(
    val isBro: Boolean,
    val nextRecovery: Long,
    val fullRecovery: Long
) : RefaceException()
