/*
 * Shows Tenor GIFs in a two-column staggered grid and sends taps to a TenorGifListener. That
 * listener comes from the parent fragment, or from the host context when there is no parent.
 * onViewCreated builds the adapter with this fragment as its view holder listener and configures
 * the list. Animations run only while the fragment is resumed: onResume and onPause start and stop
 * the visible items, and onAnimatableSet starts late-loading ones only when resumed. Subclasses
 * can swap the layout by overriding onCreateView and getRecyclerView.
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
import com.elmerio.faceswap.videoeditor.tenor.TenorGif
import com.elmerio.faceswap.videoeditor.util.dpToPx
import com.facebook.drawee.view.SimpleDraweeView

open class TenorGifGridFragment : Fragment(), TenorGifViewHolder.Listener {

    protected lateinit var listener: TenorGifListener

    /**
     * The default cast only holds for the bare RecyclerView made in onCreateView, so subclasses
     * with a different root view override this.
     */
    protected open fun getRecyclerView(): RecyclerView = view as RecyclerView

    lateinit var adapter: TenorGifAdapter
        private set

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // A nested fragment reports to its parent fragment, otherwise to the host; whichever
        // applies must implement TenorGifListener or attaching fails with ClassCastException.
        listener = if (parentFragment != null) parentFragment as? TenorGifListener
                ?: throw ClassCastException("$parentFragment should implement ${TenorGifListener::class.java.name}")
        else context as? TenorGifListener
                ?: throw ClassCastException("$context should implement ${TenorGifListener::class.java.name}")
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return RecyclerView(context!!)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        adapter = TenorGifAdapter(this)

        getRecyclerView().run {
            adapter = this@TenorGifGridFragment.adapter
            setHasFixedSize(true)
            layoutManager = StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL)
            addItemDecoration(SpacingItemDecoration(2, dpToPx(this@TenorGifGridFragment.context!!, 8)))
        }
    }


    override fun onResume() {
        super.onResume()
        // Every attached child is cast to SimpleDraweeView, so the adapter must produce only those
        // views; items whose image has not loaded yet have no animatable and are skipped by the
        // safe calls.
        for (imageView in getRecyclerView().children) {
            imageView as SimpleDraweeView
            imageView.controller?.animatable?.start()
        }
    }

    override fun onPause() {
        super.onPause()
        for (imageView in getRecyclerView().children) {
            imageView as SimpleDraweeView
            imageView.controller?.animatable?.stop()
        }
    }

    override fun onGifClick(view: View, gif: TenorGif) {
        listener.onGifClick(view, gif)
    }

    override fun onAnimatableSet(animatable: Animatable) {
        if (isResumed) animatable.start()
    }

    companion object {
        private val TAG = TenorGifGridFragment::class.java.simpleName
    }
}
