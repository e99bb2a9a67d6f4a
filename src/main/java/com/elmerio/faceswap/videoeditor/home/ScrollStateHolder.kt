package com.elmerio.faceswap.videoeditor.home

import android.os.Bundle
import android.os.Parcelable
import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the scroll state of each keyed row (a category's RecyclerView) across rebinds and
 * activity restarts.
 */
class ScrollStateHolder(savedInstanceState: Bundle?) {

    interface ScrollStateKeyProvider {
        fun getScrollStateKey(): String?
    }

    // layout manager states by row key
    private val states: Bundle = savedInstanceState?.getBundle(STATE_KEY) ?: Bundle()

    fun onSaveInstanceState(outState: Bundle) {
        outState.putBundle(STATE_KEY, states)
    }

    /**
     * Saves the row's state whenever its scrolling settles, so rows still on screen are kept too.
     */
    fun setupRecyclerView(recyclerView: RecyclerView, keyProvider: ScrollStateKeyProvider) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                if (newState == RecyclerView.SCROLL_STATE_IDLE) saveScrollState(recyclerView, keyProvider)
            }
        })
    }

    fun restoreScrollState(recyclerView: RecyclerView, keyProvider: ScrollStateKeyProvider) {
        val key = keyProvider.getScrollStateKey() ?: return
        states.getParcelable<Parcelable>(key)?.let { recyclerView.layoutManager?.onRestoreInstanceState(it) }
    }

    fun saveScrollState(recyclerView: RecyclerView, keyProvider: ScrollStateKeyProvider) {
        val key = keyProvider.getScrollStateKey() ?: return
        states.putParcelable(key, recyclerView.layoutManager?.onSaveInstanceState())
    }

    companion object {
        private const val STATE_KEY = "scroll_state_holder"
    }
}
