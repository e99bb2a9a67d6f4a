package com.elmerio.faceswap.videoeditor.addgif

import android.content.ContentUris
import android.database.Cursor
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.R
import com.facebook.drawee.view.SimpleDraweeView

/**
 * One square cell per row of the cursor, which holds the _ID column of the device's GIFs.
 */
class GifGalleryAdapter(private val listener: GifGalleryViewHolder.Listener) :
    RecyclerView.Adapter<GifGalleryViewHolder>() {

  private var cursor: Cursor? = null

  fun setCursor(cursor: Cursor) {
    this.cursor = cursor
    notifyDataSetChanged()
  }

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): GifGalleryViewHolder {
    val view = LayoutInflater.from(parent.context).inflate(R.layout.gif_gallery_cell, parent, false)
    return GifGalleryViewHolder(view as SimpleDraweeView)
  }

  override fun onBindViewHolder(holder: GifGalleryViewHolder, position: Int) {
    val cursor = cursor!!
    cursor.moveToPosition(position)
    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
    holder.bind(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), listener)
  }

  override fun getItemCount(): Int = cursor?.count ?: 0
}
