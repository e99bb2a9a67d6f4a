/*
 * Runs a search screen that swaps fragments in one container: trending results first, then tag
 * search, then results from either the app's own catalog or Tenor. Tapping a catalog gif opens
 * SwapPrepareActivity at once. Tapping a Tenor gif starts an upload through SearchViewModel. The
 * activity observes that upload's LiveResult to show a spinner over a veil, open
 * UserGifPrepareActivity on success, or show an error dialog chosen by exception type. The Tenor
 * id is kept in tenorGifId between the tap and the success callback, so the tap must set it before
 * starting the upload.
 */
package com.elmerio.faceswap.videoeditor.search

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import androidx.core.os.bundleOf
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.BaseActivity
import com.elmerio.faceswap.videoeditor.addgif.UserGifPrepareActivity
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.grid.GifListener
import com.elmerio.faceswap.videoeditor.grid.SearchResultsFragment
import com.elmerio.faceswap.videoeditor.grid.TenorGifListener
import com.elmerio.faceswap.videoeditor.grid.TenorSearchResultsFragment
import com.elmerio.faceswap.videoeditor.reface.NoFaceException
import com.elmerio.faceswap.videoeditor.reface.UnableToDecodeException
import com.elmerio.faceswap.videoeditor.reface.VideoFileIsTooLargeException
import com.elmerio.faceswap.videoeditor.reface.VideoTooLongException
import com.elmerio.faceswap.videoeditor.reface.VideoTooShortException
import com.elmerio.faceswap.videoeditor.reface.ZeroVideoException
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareActivity
import com.elmerio.faceswap.videoeditor.tenor.TenorGif
import com.elmerio.faceswap.videoeditor.util.breadcrumb
import com.elmerio.faceswap.videoeditor.util.dialogOk
import com.elmerio.faceswap.videoeditor.util.dialogRetry
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.elmerio.faceswap.videoeditor.R
import kotlinx.android.synthetic.main.activity_search.*

class SearchActivity : BaseActivity(),
        TenorTrendingFragment.Listener,
        SearchByTagFragment.Listener,
        SearchResultsFragment.Listener,
        TenorSearchResultsFragment.Listener,
        GifListener,
        TenorGifListener,
        LifecycleOwner {

    companion object {
        /**
         * TAG_NAME and TRENDING_SEARCH_NAME are the argument keys that the two results fragments
         * receive from onTagClicked and onTenorTagClick.
         */
        const val SOURCE = "source"
        const val TAG_NAME = "TAG_NAME"
        const val TRENDING_SEARCH_NAME = "TRENDING_SEARCH_NAME"
        private val TAG = SearchActivity::class.java.simpleName
    }

    private lateinit var model: SearchViewModel

    // Holds the id of the most recently tapped Tenor gif until the upload result arrives, and is
    // then forwarded as "tenor_gif_id". Until a Tenor gif is tapped it keeps the default id.
    private var tenorGifId = UserGifPrepareActivity.DEFAULT_TENOR_GIF_ID

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The model is scoped to this activity, so it outlives a rotation, and observing it again
        // delivers the latest upload state.
        model = ViewModelProvider(this).get(SearchViewModel::class.java)

        // The observer is registered before setContentView even though its branches touch vail and
        // progressSpinner. This works because LiveData only delivers once the lifecycle is
        // started, which is after onCreate has inflated the layout.
        model.uploaded.observe(this, Observer { result ->
            when (result) {
                is LiveResult.Loading -> {
                    vail.visibility = View.VISIBLE
                    // The veil is brought forward before the spinner, so the veil draws above the
                    // fragment container and the spinner draws above the veil.
                    vail.bringToFront()
                    progressSpinner.visibility = View.VISIBLE
                    progressSpinner.bringToFront()
                }
                is LiveResult.Success -> {
                    vail.visibility = View.GONE
                    progressSpinner.visibility = View.GONE

                    // The upload's result value is passed as "USER_GIF" together with the stored
                    // Tenor id and a fixed "tenor" source.
                    val intent = Intent(this, UserGifPrepareActivity::class.java)
                    intent.putExtra("USER_GIF", result.value)
                    intent.putExtra("tenor_gif_id", tenorGifId)
                    intent.putExtra("source", "tenor")
                    startActivity(intent)
                }
                is LiveResult.Failure -> {
                    vail.visibility = View.GONE
                    progressSpinner.visibility = View.GONE
                    // Each known failure type maps to its own message, and any other exception
                    // falls through to the generic retry dialog. The empty lambdas mean that
                    // dismissing a dialog triggers nothing further here.
                    when (val cause = result.exception) {
                        is NoFaceException -> {
                            dialogOk(
                                    this,
                                    R.string.upload_gif_no_face_title,
                                    R.string.upload_gif_no_face_message) {}
                        }
                        is UnableToDecodeException -> {
                            dialogOk(
                                    this,
                                    R.string.dialog_oops,
                                    R.string.reface_error_unable_to_decode_video) {}
                        }
                        is ZeroVideoException -> {
                            dialogOk(
                                    this,
                                    R.string.dialog_oops,
                                    R.string.reface_error_zero_video) {}
                        }
                        is VideoTooShortException -> {
                            dialogOk(
                                    this,
                                    R.string.dialog_oops,
                                    R.string.reface_error_video_too_short) {}
                        }
                        is VideoTooLongException -> {
                            dialogOk(
                                    this,
                                    R.string.dialog_oops,
                                    R.string.reface_error_video_too_long) {}
                        }
                        is VideoFileIsTooLargeException -> {
                            dialogOk(
                                    this,
                                    R.string.dialog_oops,
                                    R.string.reface_error_video_too_large) {}
                        }
                        else -> {
                            dialogRetry(this) {}
                        }
                    }
                }
            }
        })

        setContentView(R.layout.activity_search)

        // On recreation the fragment manager restores the fragments and back stack itself.
        // Replacing again would throw the user back to the trending list.
        if (savedInstanceState != null) return

        val trendingFragment = TenorTrendingFragment()

        supportFragmentManager.beginTransaction()
                .replace(R.id.searchFragmentContainer, trendingFragment)
                .commit()
    }

    override fun onGifClick(view: View, gif: Gif) {
        breadcrumb(javaClass.simpleName, "gif clicked id ${gif.id}")

        val intent = Intent(this, SwapPrepareActivity::class.java)
        intent.putExtra("com.elmerio.faceswap.videoeditor.GIF", gif)
        intent.putExtra("source", "doublicat")
        startActivity(intent)
    }

    // The fragment is added to the back stack, so pressing back returns to whatever fragment was
    // shown before the search field was focused.
    override fun onSearchFocused() {
        analytics.logEvent("search_field_click")
        val fragment = SearchByTagFragment()
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.searchFragmentContainer, fragment)
                .addToBackStack("SEARCH_TAG")
                .commit()
    }

    override fun onBackButtonClicked() {
        // This pops synchronously. When the back stack is empty it returns false and the current
        // fragment stays.
        supportFragmentManager.popBackStackImmediate()
    }

    // The catalog and Tenor tag handlers log the same "search_result" event and differ only in the
    // source value, the results fragment and the argument key.
    override fun onTagClicked(tag: String) {
        analytics.logEvent("search_result",
                "search" to tag,
                "source" to "doublicat"
        )
        val fragment = SearchResultsFragment()
        fragment.arguments = bundleOf(TAG_NAME to tag)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.searchFragmentContainer, fragment)
                .addToBackStack("SEARCH_RESULTS")
                .commit()
    }

    override fun onTenorTagClick(tag: String) {
        analytics.logEvent("search_result",
                "search" to tag,
                "source" to "tenor"
        )
        val fragment = TenorSearchResultsFragment()
        fragment.arguments = bundleOf(TRENDING_SEARCH_NAME to tag)
        supportFragmentManager
                .beginTransaction()
                .replace(R.id.searchFragmentContainer, fragment)
                .addToBackStack("TRENDING_SEARCH_RESULTS")
                .commit()
    }

    // A numeric id such as "12345" becomes 12345L. A non-numeric or empty id falls back to the
    // default id, the same as the initial value.
    private fun String.toLongTenorId(): Long = this.toLongOrNull() ?: UserGifPrepareActivity.DEFAULT_TENOR_GIF_ID

    // This is the Tenor overload of onGifClick, separate from the catalog overload above, which
    // takes a Gif.
    override fun onGifClick(view: View, gif: TenorGif) {
        breadcrumb(javaClass.simpleName, "gif clicked id ${gif.id}")

        // Expects at least one media entry. Only the first one's mp4 URL is uploaded.
        val url = gif.media[0].mp4.url

        Log.d(TAG, "tenor gif clicked: $url ${gif.id}")

        // The id must be stored before the upload starts, because the success branch reads it. For
        // example, id "12345" is stored as 12345L, and the raw string id is also passed to the
        // upload.
        tenorGifId = gif.id.toLongTenorId()
        model.uploadTenorGif(url, gif.id)
    }
}
