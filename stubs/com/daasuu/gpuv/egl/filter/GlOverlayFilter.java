// Stand-in for GPUVideo-android's com.daasuu.gpuv.egl.filter.GlOverlayFilter (not served): a filter that draws each
// frame's overlay on a Canvas.
package com.daasuu.gpuv.egl.filter;

import android.graphics.Canvas;

public abstract class GlOverlayFilter extends GlFilter {
    protected abstract void drawCanvas(Canvas canvas);
}
