package com.elmerio.faceswap.videoeditor.newimage

import android.content.ContentUris
import android.database.Cursor
import android.provider.MediaStore
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.R
import com.facebook.drawee.view.SimpleDraweeView

/**
 * One square cell per row of the cursor, showing the image with that row's _ID.
 */
class ImageGalleryAdapter(private val listener: ImageGalleryViewHolder.Listener)
  : RecyclerView.Adapter<ImageGalleryViewHolder>() {

  private var cursor: Cursor? = null

  fun setCursor(cursor: Cursor) {
    this.cursor = cursor
    notifyDataSetChanged()
  }

  override fun getItemCount() = cursor?.count ?: 0

  override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ImageGalleryViewHolder {
    val view = LayoutInflater.from(parent.context)
      .inflate(R.layout.image_gallery_item, parent, false) as SimpleDraweeView
    view.aspectRatio = 1f
    return ImageGalleryViewHolder(view)
  }

  override fun onBindViewHolder(holder: ImageGalleryViewHolder, position: Int) {
    val cursor = cursor!!
    cursor.moveToPosition(position)
    val id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID))
    holder.bind(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id), listener)
  }
}
