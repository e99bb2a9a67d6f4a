/*
 * A FrameLayout grid cell that measures its height against the same constraint as its width, so
 * each item comes out square.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.content.Context
import android.util.AttributeSet
import android.widget.FrameLayout

class FaceGridViewItem : FrameLayout {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int) : super(context, attrs, defStyle)

    // Square item: height follows width
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // With an exact width of 300px, both dimensions resolve to 300px.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec)
    }
}
