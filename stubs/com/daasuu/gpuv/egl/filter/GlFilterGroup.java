// Stand-in for GPUVideo-android's com.daasuu.gpuv.egl.filter.GlFilterGroup (not served): filters applied in turn (not
// drawn by the stand-in composer).
package com.daasuu.gpuv.egl.filter;

public class GlFilterGroup extends GlFilter {
    /**
     * The filters are not kept, unlike the library's group, which stores them and draws each in
     * turn.
     */
    public GlFilterGroup(GlFilter... filters) {
    }
}
