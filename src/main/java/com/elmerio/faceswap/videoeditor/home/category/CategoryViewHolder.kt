/*
 * Shows one home row: a title over a horizontal, two-row staggered grid whose item views come from
 * a pool shared with other rows. Each row's scroll position survives recycling through
 * ScrollStateHolder, keyed by the module id. The grid is registered with the holder once, at
 * construction. After that, bind sets the key before restoring, and unbind saves under that same
 * key.
 */
package com.elmerio.faceswap.videoeditor.home.category

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.grid.SpacingItemDecoration
import com.elmerio.faceswap.videoeditor.home.ModuleViewHolder
import com.elmerio.faceswap.videoeditor.home.ScrollStateHolder
import com.elmerio.faceswap.videoeditor.util.dpToPx

class CategoryViewHolder(
    private val view: View,
    viewPool: RecyclerView.RecycledViewPool,
    private val scrollStateHolder: ScrollStateHolder
) : ModuleViewHolder(view), ScrollStateHolder.ScrollStateKeyProvider {
    init {
        // Each setup step looks the grid up again by id. They all act on the same view.
        view.findViewById<RecyclerView>(R.id.recycler).setHasFixedSize(true)
        view.findViewById<RecyclerView>(R.id.recycler).layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.HORIZONTAL)
        view.findViewById<RecyclerView>(R.id.recycler).addItemDecoration(SpacingItemDecoration(2, view.context.dpToPx(4), view.context.dpToPx(12)))
        // Sharing the pool lets item views that one row recycles be reused by another row.
        view.findViewById<RecyclerView>(R.id.recycler).setRecycledViewPool(viewPool)
        view.findViewById<RecyclerView>(R.id.recycler).setItemViewCacheSize(4)
        // The grid is registered here, before any bind. At this point getScrollStateKey still
        // returns null.
        scrollStateHolder.setupRecyclerView(view.findViewById<RecyclerView>(R.id.recycler), this)
    }

    private var moduleId: String? = null

    override fun getScrollStateKey(): String? = moduleId

    fun bind(moduleId: Long, title: String, adapter: CategoryAdapter) {
        // The key must be set before the restore below, so the restore reads this module's state.
        // For example, id 42 becomes the key "42".
        this.moduleId = moduleId.toString()
        view.findViewById<RecyclerView>(R.id.recycler).adapter = adapter
        view.findViewById<TextView>(R.id.title).text = title
        scrollStateHolder.restoreScrollState(view.findViewById<RecyclerView>(R.id.recycler), this)
    }

    /**
     * The state is saved under the current moduleId, so this must run before a later bind replaces
     * that id.
     */
    override fun unbind() = scrollStateHolder.saveScrollState(view.findViewById<RecyclerView>(R.id.recycler), this)
}
