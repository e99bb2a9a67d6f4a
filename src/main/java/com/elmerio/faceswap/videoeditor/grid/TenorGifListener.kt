/*
 * Callbacks a host receives when a GIF or a Tenor tag is tapped.
 */
package com.elmerio.faceswap.videoeditor.grid

import android.view.View
import com.elmerio.faceswap.videoeditor.tenor.TenorGif

interface TenorGifListener {
    fun onGifClick(view: View, gif: TenorGif)
    fun onTenorTagClick(tag: String)
}
