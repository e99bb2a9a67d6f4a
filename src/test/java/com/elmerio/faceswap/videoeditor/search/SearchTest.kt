/*
 * Drives the Search screen under Robolectric against the local server. It covers the trending
 * Tenor grid with paging and pull-to-refresh, the search page with per-source history and
 * suggestions, the Tenor and catalog result screens, and the Tenor upload path into the swap. Each
 * test builds SearchActivity with launch, then polls with idleUntil for the fragment in
 * searchFragmentContainer or for a view state, because loads finish on other threads. Some tests
 * intercept server routes with divert, either forwarding the request or answering it themselves.
 * tearDown always calls stopDivert so an interception never reaches the next test. Tab 0 of the
 * search page is Tenor and tab 1 is the catalog.
 */
package com.elmerio.faceswap.videoeditor.search

import android.graphics.Bitmap
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AutoCompleteTextView
import android.widget.TextView
import androidx.core.view.children
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.viewpager.widget.ViewPager
import com.elmerio.faceswap.videoeditor.AppRunner
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.RefaceApp
import com.elmerio.faceswap.videoeditor.addgif.TenorGifSwapActivity
import com.elmerio.faceswap.videoeditor.addgif.UserGif
import com.elmerio.faceswap.videoeditor.addgif.UserGifPrepareActivity
import com.elmerio.faceswap.videoeditor.data.Face
import com.elmerio.faceswap.videoeditor.data.Gif
import com.elmerio.faceswap.videoeditor.divert
import com.elmerio.faceswap.videoeditor.forward
import com.elmerio.faceswap.videoeditor.grid.SearchResultsFragment
import com.elmerio.faceswap.videoeditor.grid.TenorSearchResultsFragment
import com.elmerio.faceswap.videoeditor.idleUntil
import com.elmerio.faceswap.videoeditor.letsGoToSwappedVideo
import com.elmerio.faceswap.videoeditor.startProviders
import com.elmerio.faceswap.videoeditor.stopDivert
import com.elmerio.faceswap.videoeditor.swap.SwapPrepareActivity
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.google.android.material.tabs.TabLayout
import io.reactivex.schedulers.Schedulers
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowListPopupWindow

/** The Search tab against the local server: Tenor trending, the search page, results and Tenor uploads. */
@RunWith(AppRunner::class)
class SearchTest {
    private lateinit var app: RefaceApp
    private lateinit var activity: SearchActivity

    @Before
    fun setUp() {
        startProviders()
        // Read after startProviders so the application is fully started.
        app = RuntimeEnvironment.getApplication() as RefaceApp
    }

    @After
    fun tearDown() = stopDivert()

    private fun launch() {
        // setup runs the activity through resume; view() and current() read the activity kept
        // here.
        activity = Robolectric.buildActivity(SearchActivity::class.java).setup().get()
    }

    /**
     * The cast to T is unchecked, so a view of another type fails where it is used.
     */
    private fun <T : View> view(id: Int): T = activity.findViewById(id)

    /**
     * Counts as 0 until an adapter is attached, so polling before the list is bound just keeps
     * waiting.
     */
    private fun count(id: Int) = view<RecyclerView>(id).adapter?.itemCount ?: 0

    /**
     * Whichever page the activity shows now: trending, the search page or a results screen.
     */
    private fun current() = activity.supportFragmentManager.findFragmentById(R.id.searchFragmentContainer)

    private fun openSearchPage(): AutoCompleteTextView {
        // Focusing the search bar is what brings in SearchByTagFragment; the box to type into
        // lives on that page.
        view<View>(R.id.actv).requestFocus()
        idleUntil { current() is SearchByTagFragment }
        return view(R.id.autoCompleteTextView)
    }

    /**
     * Reads only rows that exist as laid-out children, in layout order, so the list must have been
     * laid out first.
     */
    private fun rows(list: ViewGroup) = list.children.map { it.findViewById<TextView>(R.id.listItem).text.toString() }.toList()

    private fun selectTab(position: Int) {
        // !! fails the test if no tab exists at that position.
        view<TabLayout>(R.id.tabs).getTabAt(position)!!.select()
        idleUntil { view<ViewPager>(R.id.viewPager).currentItem == position }
    }

    /** Robolectric neither shows nor lays out the dropdown by itself: done here, then its first row is tapped. */
    private fun chooseFirstSuggestion(box: AutoCompleteTextView): List<String> {
        box.showDropDown()
        val popup = ShadowListPopupWindow.getLatestListPopupWindow()
        val exactly = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY)
        // Measuring and laying out at an exact 400×400 creates the row views that rows() reads.
        popup.listView!!.run { measure(exactly, exactly); layout(0, 0, 400, 400) }
        // Rows are read before the click, since choosing an item can close the popup.
        return rows(popup.listView!!).also { popup.performItemClick(0) }
    }

    private fun pressEnter(box: AutoCompleteTextView, text: String) {
        box.setText(text)
        // Only an ACTION_UP Enter is sent; the box's key handling must act on the release alone.
        box.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
    }

    @Test
    fun trendingGifsFillTheGridPageByPageAndReloadOnPull() {
        launch()
        // The server's one page of 3 leaves the grid's end in view, so further pages are asked for.
        idleUntil { count(R.id.trendingGifs) >= 6 }
        // Once pages have arrived, the grid shows and the loading indicator and bottom spinner are
        // hidden.
        assertEquals(View.VISIBLE, view<View>(R.id.trendingGifs).visibility)
        assertEquals(View.INVISIBLE, view<View>(R.id.trendingGifsLoading).visibility)
        assertEquals(View.GONE, view<View>(R.id.bottomSpinner).visibility)

        val swipe = view<SwipeRefreshLayout>(R.id.swipeContainer)
        val t = SystemClock.uptimeMillis()
        // A drag from y = 10 to y = 400 pulls the list down 390 pixels, far enough to start a
        // refresh.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 100f,
                MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
            // Every event shares the same down time and event time, and x stays at 50.
            swipe.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 50f, y, 0))
        }
        assertTrue(swipe.isRefreshing)
        // What the grid holds when the refreshed first page comes: that page alone.
        var shownAfterPull = -1
        // Scoped to the trending fragment, so this is the same model the grid observes.
        val model = ViewModelProvider(current()!!).get(TenorTrendingViewModel::class.java)
        model.tenorGifs.observeForever { if (it is LiveResult.Success && shownAfterPull < 0 && !swipe.isRefreshing) shownAfterPull = count(R.id.trendingGifs) }
        // The spinner's settling animation, which then tells the listener, runs only when drawn.
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        idleUntil { !swipe.isRefreshing }
        // Exactly the server's single page of 3, where at least 6 were shown before: the refresh
        // replaced the grid's contents and didn't append to them.
        assertEquals(3, shownAfterPull)
    }

    @Test
    fun reachingTheGridsEndAgainWhileAPageIsOnItsWayAsksForItOnce() {
        // Counts trending requests as the server receives them.
        val asked = AtomicInteger()
        val release = CountDownLatch(1)
        // The first request passes straight through; from the second on, the handler blocks until
        // release, keeping that page on its way.
        divert("/v1/trending") { if (asked.incrementAndGet() > 1) release.await(); forward(it) }
        try {
            launch()
            // The first page is shown and the next one, asked for, held.
            idleUntil { count(R.id.trendingGifs) == 3 && asked.get() == 2 }
            // dispatchOnScrolled is called by reflection to fire the grid's scroll listeners as
            // though the end were reached again, without moving the list.
            RecyclerView::class.java.getDeclaredMethod("dispatchOnScrolled", Int::class.java, Int::class.java)
                .apply { isAccessible = true }.invoke(view<RecyclerView>(R.id.trendingGifs), 0, 0)
            // Half a second for any duplicate request to arrive.
            Thread.sleep(500)
            // Still 2: the page already on its way was not asked for a second time.
            assertEquals(2, asked.get())
        } finally {
            // In finally, so the server thread blocked in the divert is released even when an
            // assertion fails.
            release.countDown()
        }
    }

    @Test
    fun focusingTheSearchBoxShowsRecentSearchesPerSourceNewestFirst() {
        // Histories are stored as JSON arrays, oldest first; the page lists them newest first.
        app.prefs.setTenorSearchHistory("[\"cats\",\"dance\"]")
        app.prefs.setSearchHistory("[\"party\"]")
        launch()
        openSearchPage()
        assertEquals(listOf("dance", "cats"), rows(view(R.id.recentTagsTenor)))
        // The catalog source's history is on the second tab.
        selectTab(1)
        assertEquals(listOf("party"), rows(view(R.id.recentTagsReflect)))
    }

    @Test
    fun chosenTenorSuggestionIsSavedAndShowsItsTenorGifs() {
        launch()
        val box = openSearchPage()
        // The model scoped to the search page's fragment, which holds the suggestion data.
        val model = ViewModelProvider(current()!!).get(SearchViewModel::class.java)
        box.setText("daz")
        // Waits for the suggestions for "daz" before the text is changed again.
        idleUntil { model.tenorTagsSuggestion.value != null }
        // One character taken back leaves "da": still a query, whose suggestions come.
        box.text.delete(2, 3)
        // The clear button stays visible while the box holds text.
        assertEquals(View.VISIBLE, view<View>(R.id.clearButton).visibility)
        idleUntil { box.adapter.count > 0 }
        assertEquals(listOf("dance"), chooseFirstSuggestion(box))
        idleUntil { current() is TenorSearchResultsFragment && count(R.id.videosByTag) > 0 }
        // The history holds just the chosen tag, as a JSON array.
        assertEquals("[\"dance\"]", app.prefs.tenorSearchHistory)
        assertEquals(2, count(R.id.videosByTag))
        assertEquals("dance", view<TextView>(R.id.tagName).text.toString())
        // The results screen shows two GIFs under the tag's name, with the spinner hidden.
        assertEquals(View.GONE, view<View>(R.id.progressSpinner).visibility)
    }

    @Test
    fun chosenCatalogTagIsSavedAndItsGifsOpenThePrepareScreen() {
        launch()
        val box = openSearchPage()
        val model = ViewModelProvider(current()!!).get(SearchViewModel::class.java)
        // The catalog box's suggestions need this tag list to have loaded.
        idleUntil { model.doublicatTagsList.value != null }
        selectTab(1)
        box.setText("he")
        // "he" offers only "hello".
        assertEquals(listOf("hello"), chooseFirstSuggestion(box))
        idleUntil { current() is SearchResultsFragment && view<RecyclerView>(R.id.videosByTag).childCount > 0 }
        assertEquals("[\"hello\"]", app.prefs.searchHistory)
        // Taps the first result cell.
        view<RecyclerView>(R.id.videosByTag).getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(SwapPrepareActivity::class.java.name, started.component!!.className)
        // The tapped catalog GIF, id 2, travels as a Parcelable, and "doublicat" is given as the
        // source.
        assertEquals(2L, started.getParcelableExtra<Gif>("com.elmerio.faceswap.videoeditor.GIF")!!.id)
        assertEquals("doublicat", started.getStringExtra("source"))
    }

    @Test
    fun tagsWithoutResultsShowTheEmptyStateInEitherSource() {
        launch()
        val box = openSearchPage()
        // The Tenor tab is selected by default, so Enter searches Tenor for "nothing".
        pressEnter(box, "nothing")
        idleUntil { current() is TenorSearchResultsFragment && view<View>(R.id.noResults).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.progressSpinner).visibility)
        view<View>(R.id.buttonBack).performClick()
        idleUntil { current() is SearchByTagFragment }
        selectTab(1)
        pressEnter(view(R.id.autoCompleteTextView), "zzz")
        idleUntil { current() is SearchResultsFragment && view<View>(R.id.noResults).visibility == View.VISIBLE }
        // Each source recorded its own search in its own history.
        assertEquals(listOf("[\"nothing\"]", "[\"zzz\"]"), listOf(app.prefs.tenorSearchHistory, app.prefs.searchHistory))

        // A catalog search that fails ends the same way.
        divert("/videos/hello") { it.sendResponseHeaders(404, -1); it.close() }
        view<View>(R.id.buttonBack).performClick()
        idleUntil { current() is SearchByTagFragment }
        selectTab(1)
        // "hello" has results when the server is reached, so the empty state seen here comes from
        // the failed request.
        pressEnter(view(R.id.autoCompleteTextView), "hello")
        idleUntil { current() is SearchResultsFragment && view<View>(R.id.noResults).visibility == View.VISIBLE }
        assertEquals(View.GONE, view<View>(R.id.progressSpinner).visibility)
    }

    @Test
    fun tappedTenorGifIsUploadedAndLetsGoSwapsAndPlaysIt() {
        launch()
        val trending = view<RecyclerView>(R.id.trendingGifs)
        idleUntil { trending.childCount > 0 }
        // Taps the first trending GIF, which the server lists as Tenor id 8001.
        trending.getChildAt(0).performClick()
        // The upload runs in the background, so the test waits until a screen is started.
        idleUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val prepare = shadowOf(activity).nextStartedActivity
        assertEquals(UserGifPrepareActivity::class.java.name, prepare.component!!.className)
        assertEquals(listOf(8001L, "tenor"), listOf(prepare.getLongExtra("tenor_gif_id", 0), prepare.getStringExtra("source")))
        val gif = prepare.getParcelableExtra<UserGif>("USER_GIF")!!
        // The server's answer for the uploaded GIF: an MP4, one person, 128 pixels wide, stored as
        // dance.mp4.
        assertTrue(gif.isMp4 && gif.persons.size == 1 && gif.width == 128 && gif.video_path.endsWith("/dance.mp4"))

        // The face must be stored and selected before the prepare screen builds its slots.
        selectNewFace()
        // Builds the prepare screen from the intent the search screen started.
        val prepareScreen = Robolectric.buildActivity(UserGifPrepareActivity::class.java, prepare).setup().get()
        val swapScreen = letsGoToSwappedVideo(prepareScreen, TenorGifSwapActivity::class.java)
        // The progress view is gone once the swap has finished.
        assertEquals(View.GONE, swapScreen.findViewById<View>(R.id.progress).visibility)
    }

    @Test
    fun failedTenorUploadHidesTheVeilAndTellsWhy() {
        launch()
        // A URL the server can't fetch: it answers 451.
        ViewModelProvider(activity).get(SearchViewModel::class.java).uploadTenorGif("http://media.example/none.mp4", "1")
        // The error is shown in a platform dialog; the wait ends when one exists.
        idleUntil { ShadowDialog.getLatestDialog() != null }
        val message = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
        // A 451 answer is shown with the "unable to decode video" message.
        assertEquals(activity.getString(R.string.reface_error_unable_to_decode_video), message)
        assertEquals(View.GONE, view<View>(R.id.vail).visibility)
        // No prepare screen was started after the failure.
        assertTrue(shadowOf(activity).peekNextStartedActivity() == null)
    }

    @Test
    fun tenorResultsStopAtTheLastPage() {
        launch()
        // Built directly, with no load call: setting the tag and observing is enough to bring the
        // first page.
        val model = TagViewModel(app).apply { tenorTagName = "dance" }
        val pages = mutableListOf<Int>()
        // Only successful pages are counted, and their sizes are kept in arrival order.
        model.tenorGifs.observeForever { if (it is LiveResult.Success) pages += it.value.results.size }
        idleUntil { pages.size == 1 }
        // The server's next cursor "0" marks the last page: a further page comes empty.
        model.loadNextPage()
        idleUntil { pages.size == 2 }
        // The first page holds 2 results; the page asked for after the last one comes back empty.
        assertEquals(listOf(2, 0), pages)
    }

    @Test
    fun suggestionsMatchIgnoringCaseAndSpacesPrefixesFirst() {
        launch()
        // Four entries in this order; matching below ignores case.
        val adapter = FilterableArrayAdapter().apply { setData(activity, listOf("bobcat", "cat food", "Catalog", "dog")) }
        adapter.filter.filter("  CAT  ")
        // Surrounding spaces and case are ignored; "Catalog" and "cat food" start with the query
        // and come before "bobcat", which only contains it.
        assertEquals(listOf("Catalog", "cat food", "bobcat"), (0 until adapter.count).map { adapter.getItem(it) })
        adapter.filter.filter("cat   food")
        // Runs of spaces in the query match the single space in "cat food"; the other entries drop
        // out.
        assertEquals(listOf("cat food"), (0 until adapter.count).map { adapter.getItem(it) })
        adapter.filter.filter("")
        // An empty query brings back all four entries.
        assertEquals(4, adapter.count)
        // The accent-free form the highlight searches is longer: a match at its end still ends it.
        val highlighting = Thread { adapter.highlight("n", "canción") }.apply { isDaemon = true; start(); join(5_000) }
        assertFalse(highlighting.isAlive)
    }

    private fun selectNewFace() {
        val info = app.reface.addImage(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888)).test()
        // Polls the upload's observer until the server answers.
        idleUntil { info.isTerminated }
        val face = info.values()[0].faces.values.first()
        // Stores the server's face with a file URI and fixed 1L values, so the face chooser and
        // swap can find it.
        app.db.faceDao().save(Face(face.id, face.face_versions, face.parrent_id, "file:///face.jpg", 1L, 1L))
            .subscribeOn(Schedulers.io()).blockingAwait()
        // Marked as selected, so the prepare screen puts it in the first slot.
        app.prefs.selectedFaceId = face.id
    }
}
