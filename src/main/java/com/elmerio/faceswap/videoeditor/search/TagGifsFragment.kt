/*
 * Shows the GIFs of one tag, named by the TAG_NAME argument, in a two-column staggered grid. A
 * TagViewModel scoped to this fragment exposes gifs as LiveData, and each Success builds the grid.
 * Clicks are passed on to a GifListener found in onAttach, so the fragment must be attached before
 * any click reaches it.
 */
package com.elmerio.faceswap.videoeditor.search

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.grid.GifAdapter
import com.elmerio.faceswap.videoeditor.grid.GifListener
import com.elmerio.faceswap.videoeditor.grid.GifViewHolder
import com.elmerio.faceswap.videoeditor.grid.SpacingItemDecoration
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.util.dpToPx

class TagGifsFragment : Fragment(), GifViewHolder.Listener {


    private lateinit var model: TagViewModel
    private lateinit var listener: GifListener
    /**
     * Valid only while the view exists, since onCreateView returns a bare RecyclerView as the
     * whole view.
     */
    private val recyclerView: RecyclerView get() = view as RecyclerView


    override fun onAttach(context: Context) {
        super.onAttach(context)
        // When the fragment is nested, the parent fragment must implement GifListener; otherwise
        // the host context must. If that check fails, a ClassCastException is thrown at attach
        // time.
        listener = when {
            parentFragment != null -> {
                (parentFragment as? GifListener ?: throw ClassCastException("$parentFragment should implement ${GifListener::class.java.name}"))
            }
            else -> {
                (context as? GifListener ?: throw ClassCastException("$context should implement ${GifListener::class.java.name}"))
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        model = ViewModelProvider(this)[TagViewModel::class.java]
        // A missing key yields the default, and a missing arguments bundle leaves the name empty.
        model.tagName = arguments?.getString(TAG_NAME, "tag").orEmpty()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return RecyclerView(context!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val adapter = GifAdapter(this)
        model.gifs.observe(viewLifecycleOwner, Observer {
            when (it) {
                is LiveResult.Success -> {
                    adapter.setGifs(it.value)
                    recyclerView.adapter = adapter
                    recyclerView.setHasFixedSize(true)
                    // Lays the items out in two columns stacked vertically, with 8dp spacing
                    // converted to pixels for the decoration.
                    recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
                    recyclerView.addItemDecoration(SpacingItemDecoration(2, context!!.dpToPx(8)))
                }
                is LiveResult.Failure -> {

                }
            }
        })
    }

    override fun onAnimatableSet(animatable: Animatable) {
        // Only a resumed fragment starts the animation, so pages that are not on screen stay
        // still.
        if (isResumed) animatable.start()
    }

    override fun onGifClick(view: View, gif: Gif) = listener.onGifClick(view, gif)

    companion object {
        // Argument key that onCreate reads for the tag name.
        var TAG_NAME = "tagname"
    }
}
