package com.elmerio.faceswap.videoeditor.promo

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Matrix
import com.daasuu.gpuv.egl.filter.GlOverlayFilter

/** A [GlOverlayFilter] that draws [bitmap] at [x] and [y] position. */
class OverlayFilter(private val bitmap: Bitmap, private val x: Float, private val y: Float) :
        GlOverlayFilter() {
    /** A constant matrix to easy move bitmap to [x]:[y] position. */
    private val matrix = Matrix().apply { postTranslate(x, y) }

    /**
     * The matrix is built once, so the bitmap sits at the same position on every frame. No Paint
     * is used, so it is drawn without filtering or alpha.
     */
    override fun drawCanvas(canvas: Canvas) {
        canvas.drawBitmap(bitmap, matrix, null)
    }
}
