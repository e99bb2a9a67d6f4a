package com.elmerio.faceswap.videoeditor.grid

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.data.Gif
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Every item is a SimpleDraweeView showing the gif's animated preview; the grid starts and stops
 * the animations itself, so they don't play on their own.
 */
class GifAdapter(private val listener: GifViewHolder.Listener) : RecyclerView.Adapter<GifViewHolder>() {

    private var gifs: List<Gif> = emptyList()

    fun setGifs(gifs: List<Gif>) {
        this.gifs = gifs
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.gif_grid_item, parent, false)
        return GifViewHolder(view as SimpleDraweeView, horizontal = false, autoPlay = false)
    }

    override fun onBindViewHolder(holder: GifViewHolder, position: Int) {
        val gif = gifs[position]
        holder.bind(Uri.parse(gif.webp_path), gif, listener)
    }

    override fun onViewRecycled(holder: GifViewHolder) = holder.unbind()

    override fun getItemCount(): Int = gifs.size
}
