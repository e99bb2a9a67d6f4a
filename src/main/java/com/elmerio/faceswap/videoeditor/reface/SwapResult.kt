/*
 * Either a ready path, or a pending swap id with wait time.
 */
package com.elmerio.faceswap.videoeditor.reface

sealed class SwapResult {

    class Ready(val path: String) : SwapResult()

    class Processing(
        val timeToWait: Int,

        val swapId: String
    ) : SwapResult()
}
