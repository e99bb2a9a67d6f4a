/*
 * Shows one paged gif category as a home-screen module and loads more pages as the user scrolls.
 * The adapter starts with the category's gifs, plus two loader placeholders while pages remain.
 * When the adapter reports it is near the end, onCloseToEnd asks the view model for the next page.
 * The observed category LiveData then passes each new state to update, which adds the new gifs and
 * drops the placeholders after the last page. A gif click opens SwapPrepareActivity with that gif.
 */
package com.elmerio.faceswap.videoeditor.home.category

import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.Observer
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.grid.GifViewHolder
import com.elmerio.faceswap.videoeditor.home.HomeActivity
import com.elmerio.faceswap.videoeditor.home.ModuleUI
import com.elmerio.faceswap.videoeditor.home.ModuleViewHolder
import com.elmerio.faceswap.videoeditor.home.ScrollStateHolder
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareActivity
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.getAnyResourceUri

class CategoryModuleUI(private val activity: HomeActivity, private var module: HomeModuleCategoryPaged, private val viewPool: RecyclerView.RecycledViewPool, private val scrollStateHolder: ScrollStateHolder) : ModuleUI, CategoryAdapter.CloseToEndListener, GifViewHolder.Listener {
    override val id: Long get() {
        return module.id
    }

    companion object {
        const val VIEW_TYPE = 2
        // Placeholder items appended to the list while more pages remain to be loaded
        private val loaders = listOf(
            Gif(-42, "", "", getAnyResourceUri(R.raw.gifloader).toString(), 512, 272, emptyList()),
            Gif(-43, "", "", getAnyResourceUri(R.raw.gifloader).toString(), 512, 272,emptyList())
        )
    }

    private val model = activity.modelProvider.get(CategoryViewModel::class.java)
    /**
     * Copies the gifs into a new ArrayList, so the adapter's list is separate from
     * module.content.gifs. The two placeholders go at its end only while pagesLoaded is below
     * pageCount.
     */
    private val adapter = CategoryAdapter(this, ArrayList(module.content.gifs).apply { if (module.content.pagesLoaded < module.content.pageCount) addAll(loaders) }, this)
    /**
     * Set when a page request is sent and cleared only in update, so repeated close-to-end
     * callbacks send one request per page.
     */
    private var loading = false


    override fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder = CategoryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.module_category, parent, false), viewPool, scrollStateHolder)

    override fun bindViewHolder(holder: ModuleViewHolder) {
        (holder as CategoryViewHolder).bind(module.id, module.content.title, adapter)
    }

    init {
        model.watchCategory(module.id).observe(activity, Observer<HomeModuleCategoryPaged> {
            update(it)
        })
    }

    private fun update(module: HomeModuleCategoryPaged) {
        // Read from the state before reassignment, since that state decides whether the adapter
        // still holds placeholders. Example: with 20 gifs and page 1 of 3 shown, the adapter holds
        // 22 items. A new state with 40 gifs gives takeLast(40 - 20), so 20 gifs are inserted at
        // position 20.
        val loadersCount = if (this.module.content.pagesLoaded < this.module.content.pageCount) loaders.size else 0
        this.module = module
        // Only the gifs not yet shown by the adapter are inserted, before the placeholders; none
        // when a home reload sets the category back to its first page
        val subList = module.content.gifs.takeLast((this.module.content.gifs.size - (adapter.gifs.size - loadersCount)).coerceAtLeast(0))
        if (subList.isNotEmpty()) {
            adapter.insert(adapter.gifs.size - loadersCount, subList)
        }
        // Uses the old count, so the placeholders are removed once, and a later update with all
        // pages loaded removes 0.
        if (this.module.content.pagesLoaded >= this.module.content.pageCount) {
            adapter.removeLast(loadersCount)
        }
        loading = false
    }

    override fun onCloseToEnd() {
        if (!loading && module.content.pagesLoaded < module.content.pageCount) {
            loading = true
            model.nextCategoryPage(module.id)
        }
    }

    override fun onGifClick(view: View, gif: Gif) {
        breadcrumb(javaClass.simpleName, "gif clicked id ${gif.id}")
        activity.analytics.logEvent("gif_click", "id" to gif.id)
        val intent = Intent(activity, SwapPrepareActivity::class.java)
        intent.putExtra("source", "doublicat")
        intent.putExtra("com.elmerio.faceswap.videoeditor.GIF", gif)
        activity.startActivity(intent)
    }

    override val itemViewType: Int
        get() = VIEW_TYPE
}
