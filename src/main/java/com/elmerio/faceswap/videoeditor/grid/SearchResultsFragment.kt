/*
 * Shows the GIFs for one tag, taken from the "TAG_NAME" argument, inside a layout with a title,
 * back button, progress spinner and empty-results panel. It reuses GifGridFragment's grid setup by
 * overriding recyclerView to point into that layout. The TagViewModel is created in onCreate and
 * handed the tag in onViewCreated, and its gifs LiveData then drives the spinner, the adapter and
 * the empty panel. Back presses go to the host's Listener.
 */
package com.elmerio.faceswap.videoeditor.grid

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.search.TagViewModel
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.google.android.material.floatingactionbutton.FloatingActionButton

/**
 * A [GifGridFragment] that shows search results.
 */
class SearchResultsFragment : GifGridFragment() {

    /**
     * The base class configures this list in onViewCreated, which runs only after the layout is
     * inflated, so the lookup succeeds there.
     */
    override val recyclerView: RecyclerView
        get() = requireView().findViewById(R.id.videosByTag)

    private lateinit var model: TagViewModel
    private lateinit var resultsFragmentListener: Listener
    private lateinit var resultsTag: String

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_search_results, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Checked after the base class, so even a nested instance needs its host context to
        // implement Listener, on top of the GifListener rule.
        resultsFragmentListener = context as? Listener ?: throw ClassCastException(
            "$context should implement ${Listener::class.java.name}")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Scoped to this fragment, so the model and its results persist across configuration
        // changes while the fragment lives.
        model = ViewModelProvider(this).get(TagViewModel::class.java)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A missing argument or missing key both fall back to an empty tag.
        resultsTag = arguments?.getString("TAG_NAME", "") ?: ""
        // The tag is handed to the model before gifs is observed, so the observed results belong
        // to this tag.
        model.tagName = resultsTag

        requireView().findViewById<FloatingActionButton>(R.id.buttonBack)
            .setOnClickListener { resultsFragmentListener.onBackButtonClicked() }

        requireView().findViewById<TextView>(R.id.tagName).text = resultsTag

        // Observing with viewLifecycleOwner detaches the observer when the view is destroyed, so
        // the findViewById calls always have a view. The adapter is already set because
        // super.onViewCreated ran first.
        model.gifs.observe(viewLifecycleOwner) { result ->
            when (result) {
                is LiveResult.Success -> {
                    requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility =
                        View.GONE
                    adapter.setGifs(result.value)

                    // A non-empty result leaves the panel untouched; it stays hidden because the
                    // Loading state hides it.
                    if (result.value.isEmpty()) {
                        requireView().findViewById<LinearLayout>(R.id.noResults).visibility =
                            View.VISIBLE
                    }
                }
                is LiveResult.Loading -> {
                    requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility =
                        View.VISIBLE
                    requireView().findViewById<LinearLayout>(R.id.noResults).visibility =
                        View.GONE
                }
                is LiveResult.Failure -> {
                    // A failure reuses the empty-results panel rather than showing a separate
                    // error state.
                    requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility =
                        View.GONE
                    requireView().findViewById<LinearLayout>(R.id.noResults).visibility =
                        View.VISIBLE
                }
            }
        }
    }

    /**
     * Implemented by the host context and called when the back button is tapped.
     */
    interface Listener {

        fun onBackButtonClicked()
    }
}
