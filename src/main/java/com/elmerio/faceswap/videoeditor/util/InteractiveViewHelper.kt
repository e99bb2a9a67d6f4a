/*
 * Folds three conditions into one interactive flag and calls back only when that flag changes.
 * Attachment and window visibility are kept in fields. The visibility of the view and its
 * ancestors comes from isShown, read at each update.
 */
package com.elmerio.faceswap.videoeditor.util

import android.view.View

/**
 * Tells the callback when the view becomes interactive (attached, shown and its window visible)
 * and when it stops being so. The host view forwards its own callbacks here.
 */
class InteractiveViewHelper(private val view: View, private val callback: Callback) {

    interface Callback {
        fun onInteractivityChanged(isInteractive: Boolean)
    }

    private var attached = false
    private var windowVisible = false
    private var interactive = false

    fun onAttachedToWindow() {
        attached = true
        // Without this read, the flag would stay false until the next window visibility change.
        windowVisible = view.windowVisibility == View.VISIBLE
        update()
    }

    fun onDetachedFromWindow() {
        attached = false
        update()
    }

    /**
     * The arguments are ignored, because update reads isShown afresh.
     */
    fun onVisibilityChanged(changedView: View, visibility: Int) = update()

    fun onWindowVisibilityChanged(visibility: Int) {
        windowVisible = visibility == View.VISIBLE
        update()
    }

    private fun update() {
        val now = attached && windowVisible && view.isShown
        if (now != interactive) {
            interactive = now
            callback.onInteractivityChanged(now)
        }
    }
}
