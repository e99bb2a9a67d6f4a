/*
 * Shows the favorite gifs in the shared gif grid, passing each list emitted by FavoritesViewModel
 * to the inherited adapter.
 */
package com.elmerio.faceswap.videoeditor.profile

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.grid.GifGridFragment

class FavoritesFragment : GifGridFragment() {
    private lateinit var model: FavoritesViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        model = ViewModelProvider(this).get(FavoritesViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with the view's lifecycle removes the observer when the view is destroyed, so
        // a recreated view does not get a second one.
        model.gifs.observe(viewLifecycleOwner) { gifs ->
            adapter.setGifs(gifs)
        }
    }

    companion object {
        private val TAG = FavoritesFragment::class.java.simpleName
    }
}
