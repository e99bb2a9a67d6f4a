package com.elmerio.faceswap.videoeditor.util

import android.text.Spannable
import android.text.method.LinkMovementMethod
import android.view.MotionEvent
import android.widget.TextView

/**
 * Wraps the default implementation and swallows any exception it throws while handling a touch.
 */
class SafeLinkMovementMethod : LinkMovementMethod() {
    override fun onTouchEvent(widget: TextView, buffer: Spannable, event: MotionEvent): Boolean {
        return try {
            super.onTouchEvent(widget, buffer, event)
        } catch (e: Exception) {
            // Returning true marks the touch as consumed, so it is not handled further.
            true
        }
    }
}
