// Stand-in for GPUVideo-android's com.daasuu.gpuv.egl.filter.GlFilter (not served; an OpenGL renderer): a plain
// filter base that GPUMp4Composer's stand-in does not draw.
package com.daasuu.gpuv.egl.filter;

public class GlFilter {
}
