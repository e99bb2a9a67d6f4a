/*
 * Shows the GIF results for one search tag in the inherited grid, using the
 * fragment_search_results layout instead of a bare RecyclerView. Tag names come from the fragment
 * arguments and go to a TagViewModel scoped to this fragment. The model's tenorGifs LiveData
 * drives the spinners, the no-results panel and the adapter contents. Scrolling to the bottom of a
 * list taller than its view shows the bottom spinner and asks the model for the next page, which
 * arrives through the same observer. The back button is forwarded to the host's Listener.
 */
package com.elmerio.faceswap.videoeditor.grid

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.airbnb.lottie.LottieAnimationView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.search.TagViewModel
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.google.android.material.floatingactionbutton.FloatingActionButton

class TenorSearchResultsFragment : TenorGifGridFragment() {
    private lateinit var model: TagViewModel
    private lateinit var resultsTag: String
    private lateinit var resultsFragmentListener: Listener

    /**
     * The base onViewCreated configures whatever this returns, so the inflated layout must contain
     * videosByTag.
     */
    override fun getRecyclerView(): RecyclerView = requireView().findViewById(R.id.videosByTag)

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_search_results, container, false)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        model = ViewModelProvider(this).get(TagViewModel::class.java)

        // Unlike the base listener, this always comes from the host context even when nested in a
        // parent fragment, so the host must implement Listener as well.
        resultsFragmentListener = context as? Listener
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<FloatingActionButton>(R.id.buttonBack).setOnClickListener {
            resultsFragmentListener.onBackButtonClicked()
        }

        // A missing argument falls back to an empty tag.
        resultsTag = arguments?.getString("TRENDING_SEARCH_NAME", "") ?: ""
        model.tenorTagName = resultsTag
        model.tagName = arguments?.getString("TAG_NAME", "") ?: ""
        view.findViewById<TextView>(R.id.tagName).text = resultsTag

        model.tenorGifs.observe(viewLifecycleOwner, Observer { tenorResponse ->
            if (tenorResponse is LiveResult.Success) {

                requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility =
                    View.GONE
                requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility =
                    View.GONE
                // The panel appears only when no earlier page put items in the adapter, so an
                // empty later page leaves the existing results visible.
                if (tenorResponse.value.results.isEmpty() && adapter.itemCount == 0) {
                    requireView().findViewById<LinearLayout>(R.id.noResults).visibility =
                        View.VISIBLE
                }

                // This runs after the empty check, so that check sees only the items from earlier
                // pages.
                adapter.addData(tenorResponse.value.results)
            } else if (tenorResponse is LiveResult.Loading) {
                requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility =
                    View.VISIBLE
                requireView().findViewById<LinearLayout>(R.id.noResults).visibility =
                    View.GONE
            } else if (tenorResponse is LiveResult.Failure) {
                requireView().findViewById<ProgressBar>(R.id.progressSpinner).visibility =
                    View.GONE
                requireView().findViewById<LinearLayout>(R.id.noResults).visibility =
                    View.VISIBLE
            }
        })

        view.findViewById<RecyclerView>(R.id.videosByTag).addOnScrollListener(object :
            RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // When the content fits in the view, canScrollVertically is already false, and
                // without this guard short lists would request a page on every scroll event.
                if (!recyclerView.isRecyclerScrollable())
                    return
                // Only the sign matters to canScrollVertically: a positive value asks whether the
                // list can still scroll down.
                val direction = 130
                if (!recyclerView.canScrollVertically(direction)) {
                    Log.d(TAG, "Scroll end reached. Loading next page.")
                    requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility =
                        View.VISIBLE
                    model.loadNextPage()
                }
            }
        })
    }

    /**
     * True when the total content height exceeds the visible height; for example, a range of 2400
     * px in a 1800 px view returns true.
     */
    fun RecyclerView.isRecyclerScrollable(): Boolean {
        return computeVerticalScrollRange() > height
    }


    interface Listener {
        fun onBackButtonClicked()
    }

    companion object {
        private val TAG = TenorSearchResultsFragment::class.java.simpleName
    }
}
