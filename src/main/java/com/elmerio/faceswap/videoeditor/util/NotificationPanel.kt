/*
 * A FrameLayout that stays hidden until show() is called, then sets its text and animates its own
 * height open, holds it and closes it again. Every constructor inflates the panel layout into
 * itself and hides it. show() takes the target height from the text view's layout params and
 * drives the panel's height through updateHeight.
 */
package com.elmerio.faceswap.videoeditor.util

import android.animation.Animator
import android.animation.AnimatorSet
import android.animation.ValueAnimator
import android.content.Context
import android.os.Build
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import androidx.annotation.RequiresApi
import com.elmerio.faceswap.videoeditor.R

class NotificationPanel : FrameLayout {
    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(
        context,
        attrs,
        defStyleAttr
    ) {
        init()
    }

    @RequiresApi(Build.VERSION_CODES.LOLLIPOP)
    constructor(
        context: Context,
        attrs: AttributeSet?,
        defStyleAttr: Int,
        defStyleRes: Int
    ) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }

    private fun init() {
        inflate(context, R.layout.notification_panel, this)
        visibility = View.GONE
    }

    fun show(text: String) {
        findViewById<TextView>(R.id.notificationText).text = text

        val height = findViewById<TextView>(R.id.notificationText).layoutParams.height

        val expandAnimator = ValueAnimator.ofInt(1, height).apply {
            duration = 300
            addUpdateListener {
                updateHeight(it)
            }
        }

        val collapseAnimator = ValueAnimator.ofInt(height, 1).apply {
            duration = 300
            addUpdateListener {
                updateHeight(it)
            }
        }

        // The first listener shows the panel when the set starts and the second hides it when the
        // set ends, so it is visible only while animating.
        AnimatorSet().apply {
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {}

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {
                    visibility = View.VISIBLE
                }
            })
            addListener(object : Animator.AnimatorListener {
                override fun onAnimationRepeat(animator: Animator) {}

                override fun onAnimationEnd(animator: Animator) {
                    visibility = View.GONE
                }

                override fun onAnimationCancel(animator: Animator) {}

                override fun onAnimationStart(animator: Animator) {}
            })
            play(expandAnimator)
            // The collapse waits for both a 2000 ms delay counted from the start of the set and
            // the end of the 300 ms expansion, so it runs from 2000 to 2300 ms.
            play(collapseAnimator).after(2000).after(expandAnimator)
        }.start()
    }

    private fun updateHeight(animator: ValueAnimator) {
        val h = animator.animatedValue as Int
        // The panel's own layout params are resized, and requestLayout makes the parent measure it
        // again at the new height.
        layoutParams.height = h
        requestLayout()
    }
}
