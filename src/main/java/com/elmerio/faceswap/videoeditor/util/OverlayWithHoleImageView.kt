/*
 * An image view that paints opaque black over its image and clears a centered circle through it,
 * as wide as the view is tall.
 */
package com.elmerio.faceswap.videoeditor.util

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView

class OverlayWithHoleImageView : AppCompatImageView {
    private val paintBlack = Paint().apply {
        color = Color.rgb(0, 0, 0)
        style = Paint.Style.FILL
    }

    private val paintClear = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.rgb(0, 0, 0)
        style = Paint.Style.FILL
        xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
    }

    constructor(context: Context,  attrs: AttributeSet? = null): super(context, attrs){
        // CLEAR needs a layer of the view's own, or it erases the window beneath to black.
        setLayerType(LAYER_TYPE_HARDWARE, null)
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        // Skips drawing until the view has been laid out.
        if (width == 0 || height == 0) return

        // The hole spans the view's height on both axes with corner radius height/2, so it is a
        // circle: a 400x200 view clears x 100 to 300.
        val radius = height/2f
        canvas.drawPaint(paintBlack)
        canvas.drawRoundRect(
            width / 2f - radius,
            0f,
            width / 2f + radius,
            height.toFloat(),
            radius,
            radius,
            paintClear)
    }
}
