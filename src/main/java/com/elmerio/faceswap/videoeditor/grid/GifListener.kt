/*
 * Callback for a GIF tap, given the tapped view and Gif.
 */
package com.elmerio.faceswap.videoeditor.grid

import android.view.View
import com.elmerio.faceswap.videoeditor.data.Gif

interface GifListener {

    fun onGifClick(view: View, gif: Gif)
}
