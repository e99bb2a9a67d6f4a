package com.elmerio.faceswap.videoeditor.home.category

import android.net.Uri
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.grid.GifViewHolder
import com.facebook.drawee.view.SimpleDraweeView

/**
 * The gif cells of one category row. Binding one of the last cells asks for the next page.
 */
class CategoryAdapter(
    private val closeToEndListener: CloseToEndListener,
    val gifs: ArrayList<Gif>,
    private val gifListener: GifViewHolder.Listener
) : RecyclerView.Adapter<GifViewHolder>() {

    interface CloseToEndListener {
        fun onCloseToEnd()
    }

    fun insert(position: Int, gifs: List<Gif>) {
        this.gifs.addAll(position, gifs)
        notifyItemRangeInserted(position, gifs.size)
    }

    fun removeLast(count: Int) {
        repeat(count) { gifs.removeAt(gifs.size - 1) }
        notifyItemRangeRemoved(gifs.size, count)
    }

    override fun getItemCount() = gifs.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        GifViewHolder(SimpleDraweeView(parent.context), true, true)

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        val gif = gifs[position]
        // the loader placeholders (negative ids) take no taps
        holder.bind(Uri.parse(gif.webp_path), gif, if (gif.id < 0) null else gifListener)
        if (position >= gifs.size - CLOSE_TO_END) closeToEndListener.onCloseToEnd()
    }

    override fun onViewRecycled(holder: GifViewHolder) = holder.unbind()

    companion object {
        // two rows of two cells
        private const val CLOSE_TO_END = 4
    }
}
