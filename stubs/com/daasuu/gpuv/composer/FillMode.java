// Stand-in for GPUVideo-android's com.daasuu.gpuv.composer.FillMode (not served).
package com.daasuu.gpuv.composer;

public enum FillMode {
    /** The whole video inside the output size, centred, the rest black (the default). */
    PRESERVE_ASPECT_FIT,
    /** Placed by a FillModeCustomItem. */
    CUSTOM
}
