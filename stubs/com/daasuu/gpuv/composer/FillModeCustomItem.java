// Stand-in for GPUVideo-android's com.daasuu.gpuv.composer.FillModeCustomItem (not served).
package com.daasuu.gpuv.composer;

public class FillModeCustomItem {
    final float scale;
    final float translateX;
    final float translateY;

    /**
     * scale multiplies the size that covers the output; translateX/Y move the video's centre from the output's centre,
     * in half-output units (1 = the right or bottom edge). Rotation is not supported.
     */
    public FillModeCustomItem(float scale, float rotate, float translateX, float translateY, float videoWidth, float videoHeight) {
        this.scale = scale;
        this.translateX = translateX;
        this.translateY = translateY;
    }
}
