/*
 * Shows a list of Gif items in a two-column vertical staggered grid and passes taps on them to a
 * GifListener. onAttach picks that listener, onCreateView builds the RecyclerView, and
 * onViewCreated wires in the adapter and layout. The fragment also serves as each holder's
 * listener: it forwards clicks and starts or stops GIF animations so that they play only while the
 * fragment is resumed.
 */
package com.elmerio.faceswap.videoeditor.grid

import android.content.Context
import android.graphics.drawable.Animatable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.children
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.util.dpToPx
import com.facebook.drawee.view.SimpleDraweeView

/**
 * A generic [Fragment] that displays a list of [Gif].
 *
 * Lays them out with a [StaggeredGridLayoutManager].
 */
open class GifGridFragment : Fragment(), GifViewHolder.Listener {

    /**
     * Set in onAttach to either the parent fragment or the host context, so it is ready before any
     * click can reach onGifClick.
     */
    protected lateinit var listener: GifListener

    /**
     * Created in onViewCreated, so reading it earlier throws UninitializedPropertyAccessException;
     * subclasses feed it data through setGifs.
     */
    lateinit var adapter: GifAdapter
        private set

    /**
     * Casts the fragment's root view, so it throws if called before a view exists; subclasses
     * override it when the list sits inside a larger layout.
     */
    protected open val recyclerView: RecyclerView
        get() = view as RecyclerView

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Determine whether we should use our parent fragment or the host context as a listener.
        val parent = parentFragment
        // A nested fragment must have a GifListener parent; the host context is used only when
        // there is no parent fragment, and either mismatch fails attachment with
        // ClassCastException.
        listener = if (parent != null) {
            parent as? GifListener ?: throw ClassCastException(
                "$parentFragment should implement ${GifListener::class.java.name}")
        } else {
            context as? GifListener ?: throw ClassCastException(
                "$context should implement ${GifListener::class.java.name}")
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return RecyclerView(context!!).apply {
            setItemViewCacheSize(4) // Just increase the number of cached views
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The fragment is passed in as the holders' listener, so clicks and loaded animatables
        // come back to onGifClick and onAnimatableSet.
        adapter = GifAdapter(this)

        recyclerView.adapter = adapter
        recyclerView.setHasFixedSize(true) // Adapter changes don't affect the RecyclerView's size

        recyclerView.layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
        // The column count here matches the layout manager's span count of 2, and the 8 dp gap is
        // converted to pixels for the current display.
        recyclerView.addItemDecoration(SpacingItemDecoration(2, dpToPx(context!!, 8)))
    }

    override fun onResume() {
        super.onResume()

        // Restarts animations only on attached children; views in the item cache are not visited.
        // Each child is assumed to be a SimpleDraweeView, and a child whose image has not loaded
        // yet has no animatable.
        for (image in recyclerView.children) {
            val animatable = (image as SimpleDraweeView).controller?.animatable
            animatable?.start()
        }
    }

    override fun onPause() {
        super.onPause()

        // Stops every visible GIF so that none animate while the fragment is paused.
        for (image in recyclerView.children) {
            val animatable = (image as SimpleDraweeView).controller?.animatable
            animatable?.stop()
        }
    }

    /**
     * An image that finishes loading while paused stays still here, and onResume starts it later.
     */
    override fun onAnimatableSet(animatable: Animatable) {
        if (isResumed) animatable.start()
    }

    override fun onGifClick(view: View, gif: Gif) {
        listener.onGifClick(view, gif)
    }

    companion object {
        private val TAG = GifGridFragment::class.java.simpleName
    }
}
