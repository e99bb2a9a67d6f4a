package com.elmerio.faceswap.videoeditor.grid

import android.net.Uri
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.tenor.TenorGif
import com.facebook.drawee.view.SimpleDraweeView

/**
 * Every item is a SimpleDraweeView showing the gif's nanogif, the format whose size the holder
 * takes the ratio from. Pages are appended; clear empties the grid for a refresh.
 */
class TenorGifAdapter(private val listener: TenorGifViewHolder.Listener) :
    RecyclerView.Adapter<TenorGifViewHolder>() {

    private val gifs = ArrayList<TenorGif>()

    fun addData(gifs: List<TenorGif>) {
        val start = this.gifs.size
        this.gifs.addAll(gifs)
        notifyItemRangeInserted(start, gifs.size)
    }

    fun clear() {
        gifs.clear()
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): TenorGifViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.gif_grid_item, parent, false)
        return TenorGifViewHolder(view as SimpleDraweeView)
    }

    override fun onBindViewHolder(holder: TenorGifViewHolder, position: Int) {
        val gif = gifs[position]
        holder.bind(Uri.parse(gif.media[0].nanogif.url), gif, listener)
    }

    override fun getItemCount(): Int = gifs.size
}
