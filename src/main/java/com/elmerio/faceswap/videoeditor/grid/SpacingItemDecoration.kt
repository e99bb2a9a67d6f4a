package com.elmerio.faceswap.videoeditor.grid

import android.graphics.Rect
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

/**
 * Even gaps of spacingPx between the cells of a grid with spanCount spans. edgePx is added before
 * the first and after the last line of cells along the scroll direction.
 */
class SpacingItemDecoration(
    private val spanCount: Int,
    private val spacingPx: Int,
    private val edgePx: Int = 0
) : RecyclerView.ItemDecoration() {

    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
        val position = parent.getChildAdapterPosition(view)
        if (position == RecyclerView.NO_POSITION) return
        val span = when (val lp = view.layoutParams) {
            is StaggeredGridLayoutManager.LayoutParams -> lp.spanIndex
            is GridLayoutManager.LayoutParams -> lp.spanIndex
            else -> position % spanCount
        }
        val horizontal = when (val lm = parent.layoutManager) {
            is StaggeredGridLayoutManager -> lm.orientation == RecyclerView.HORIZONTAL
            is LinearLayoutManager -> lm.orientation == RecyclerView.HORIZONTAL
            else -> false
        }
        // Across the spans every cell gives up the same share, so all spans stay equally wide.
        val crossStart = spacingPx * span / spanCount
        val crossEnd = spacingPx - spacingPx * (span + 1) / spanCount
        // Along the scroll direction each line but the first gets a gap before it.
        val mainStart = if (position < spanCount) edgePx else spacingPx
        val mainEnd = if (position >= state.itemCount - spanCount) edgePx else 0
        if (horizontal) outRect.set(mainStart, crossStart, mainEnd, crossEnd)
        else outRect.set(crossStart, mainStart, crossEnd, mainEnd)
    }
}
