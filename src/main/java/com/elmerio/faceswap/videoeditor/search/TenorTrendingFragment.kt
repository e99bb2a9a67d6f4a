/*
 * Shows a grid of trending GIFs that grows page by page as the user scrolls, backed by a view
 * model scoped to this fragment. The model is fetched in onCreate, and onViewCreated then observes
 * its tenorGifs stream, asks for the first page and wires scroll, focus and pull-to-refresh
 * listeners that call back into the model. Each LiveResult switches the placeholder grid, the
 * list, the bottom spinner and the refresh indicator, and each successful page goes to the
 * inherited adapter. The host context must implement Listener, which is told when the search field
 * gains focus.
 */
package com.elmerio.faceswap.videoeditor.search

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.GridLayout
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.airbnb.lottie.LottieAnimationView
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.grid.TenorGifGridFragment
import com.elmerio.faceswap.videoeditor.util.LiveResult

class TenorTrendingFragment : TenorGifGridFragment() {

    private lateinit var model: TenorTrendingViewModel

    private var trendingGifsListener: Listener? = null

    /**
     * Looks the list up in the inflated layout; requireView throws if this runs before
     * onCreateView returns or after the view is destroyed.
     */
    override fun getRecyclerView(): RecyclerView {
        return requireView().findViewById(R.id.trendingGifs)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoping the model to this fragment lets it outlive view re-creation, so loaded pages and
        // the cursor survive; it is set here so the lateinit field is ready before onViewCreated.
        model = ViewModelProvider(this)[TenorTrendingViewModel::class.java]
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_search_trending, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Observing with viewLifecycleOwner stops delivery once the view is destroyed, so the
        // requireView calls below only run while a view exists.
        model.tenorGifs.observe(viewLifecycleOwner, {
            when (it) {
                is LiveResult.Loading -> {
                    // Loading only hides the bottom spinner; the placeholder grid and the list
                    // keep their current visibility.
                    requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility =
                        View.GONE
                }
                is LiveResult.Success -> {
                    // The first successful page swaps the placeholder grid for the list; INVISIBLE
                    // keeps the grid's layout space while hiding it.
                    requireView().findViewById<GridLayout>(R.id.trendingGifsLoading).visibility =
                        View.INVISIBLE
                    requireView().findViewById<RecyclerView>(R.id.trendingGifs).visibility =
                        View.VISIBLE
                    requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility =
                        View.GONE
                    // Appends each delivered page to what the adapter already holds. The first page
                    // that a pulled refresh brings takes the place of what is shown.
                    if (requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing) adapter.clear()
                    adapter.addData(it.value.results)
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
                }
                is LiveResult.Failure -> {
                    requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility =
                        View.GONE
                    // A failure keeps the list as it is and ends the refresh animation so the user
                    // can pull again.
                    requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer).isRefreshing = false
                }
            }
        })

        // The model remembers it has started, so a new view over the same model does not request
        // the first page again.
        model.initOnce()

        requireView().findViewById<RecyclerView>(R.id.trendingGifs)
            .addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                    super.onScrolled(recyclerView, dx, dy)
                    // A positive direction checks whether the list can still scroll down
                    if (!recyclerView.canScrollVertically(130)) {
                        Log.d(TAG, "Scroll end reached. Loading next page.")
                        requireView().findViewById<LottieAnimationView>(R.id.bottomSpinner).visibility =
                            View.VISIBLE
                        // onScrolled fires on every scroll step, so repeated calls at the bottom
                        // rely on the model's pageLoading guard; the spinner shown here is hidden
                        // by the next Success or Failure.
                        model.loadNextPage()
                    }
                }
            })

        val actv = requireView().findViewById<AutoCompleteTextView>(R.id.actv)

        // The safe call skips the listener when findViewById finds no view with this id in the
        // layout.
        actv?.setOnFocusChangeListener { _, hasFocus ->
            if (hasFocus) {
                trendingGifsListener?.onSearchFocused()
            }
        }

        requireView().findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
            .setOnRefreshListener {
                // The indicator stays on until a result arrives; the Success branch sees it still
                // refreshing and clears the adapter first.
                model.refresh()
            }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Fails at attach time with ClassCastException when the host does not implement Listener,
        // rather than later when the field is first used.
        trendingGifsListener = context as? Listener
            ?: throw ClassCastException("$context should implement ${Listener::class.java.name}")
    }

    interface Listener {
        fun onSearchFocused()
    }

    companion object {
        private val TAG = TenorTrendingFragment::class.java.simpleName
    }
}
