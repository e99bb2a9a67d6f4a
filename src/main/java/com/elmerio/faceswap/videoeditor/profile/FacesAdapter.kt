/*
 * Adapts a list of faces to grid cells, loading each face's image into a circular view with
 * Picasso and forwarding delete-button taps to the hosting context. The context must implement
 * Listener, or the cast at construction throws. Calling update swaps the list and tells the grid
 * to redraw.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageButton
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.data.Face
import com.squareup.picasso.Picasso
import de.hdodenhof.circleimageview.CircleImageView

class FacesAdapter(
    private val context: Context,
    private var faces: List<Face>
) : BaseAdapter() {
    val listener = context as Listener

    override fun getCount() = faces.size
    override fun getItem(position: Int): Any = faces[position]
    override fun getItemId(position: Int) = 0L

    override fun getView(position: Int, inputView: View?, parent: ViewGroup?): View {
        // Reuses a recycled view when one is given; the click listener is set again on each bind
        // so that it targets the current position.
        val view = inputView ?: LayoutInflater
            .from(context)
            .inflate(R.layout.edit_faces_face, null)

        Picasso.get()
            .load(faces[position].imageUrl)
            .noFade()
            .into(view.findViewById<CircleImageView>(R.id.image))

        view.findViewById<ImageButton>(R.id.buttonDelete).setOnClickListener {
            listener.onDelete(faces[position].id)
        }

        return view
    }

    fun update(newFaces: List<Face>) {
        faces = newFaces
        notifyDataSetChanged()
    }

    interface Listener {
        fun onDelete(faceId: String)
    }
}
