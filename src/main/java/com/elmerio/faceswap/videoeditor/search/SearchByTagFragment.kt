/*
 * Runs a tag search screen with one autocomplete field and two tabs. The selected tab sets
 * `source`, which decides which suggestion list the shared adapter shows and which host callback
 * receives a chosen tag. TENOR suggestions are fetched through the view model as the user types,
 * while the other tab's tags arrive as a whole list and are filtered locally. Recent searches are
 * kept as two JSON lists in app prefs: they are loaded when the view is created and appended on
 * each selection. The host must implement both listener interfaces and is also cast to
 * SearchActivity.
 */
package com.elmerio.faceswap.videoeditor.search

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.core.view.isGone
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.grid.TenorGifListener
import com.elmerio.faceswap.videoeditor.util.LiveResult
import com.google.android.material.tabs.TabLayout
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import kotlinx.android.synthetic.main.fragment_search_tag.view.*

class SearchByTagFragment: Fragment() {

    companion object {
        private val TAG = SearchByTagFragment::class.java.simpleName
        private const val DELAY = 1000L

        /**
         * These values double as tab positions and pager page indexes, since onTabSelected assigns
         * tab.position to source directly.
         */
        private const val TENOR = 0
        private const val DOUBLICAT = 1
    }

    private var listener: Listener? = null
    private var tenorGifListener: TenorGifListener? = null
    private lateinit var model: SearchViewModel

    // Active tab. It picks the adapter's data and routes a chosen tag to tenorGifListener or
    // listener.
    private var source = TENOR

    // Last successful TENOR suggestion list, kept so switching back to the first tab restores it
    // without a new request.
    private var tenorSuggestions = listOf<String>()
    // Recent searches from the second tab; tenorHistory holds those from the TENOR tab. Both start
    // empty and are replaced from prefs in onViewCreated.
    private var history = ArrayList<String>()
    private var tenorHistory = ArrayList<String>()
    // One adapter serves both tabs; its data is swapped with setData rather than creating a new
    // adapter.
    private var adapter = FilterableArrayAdapter()
    private var doublicatTags = listOf<String>()

    private val gson = Gson()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Scoped to this fragment, so the model and its loaded suggestions survive view recreation
        // while the fragment lives.
        model = ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_search_tag, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().buttonBack.setOnClickListener {
            listener?.onBackButtonClicked()
        }

        requireView().autoCompleteTextView?.requestFocus()
        // The dropdown opens only after two characters are typed.
        requireView().autoCompleteTextView?.threshold = 2

        // tenorSuggestions is still empty here until the model delivers a result.
        adapter.setData(activity as SearchActivity, tenorSuggestions)
        requireView().autoCompleteTextView?.setAdapter(adapter)

        val imm: InputMethodManager? =
            context?.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
        imm?.showSoftInput(requireView().autoCompleteTextView, InputMethodManager.SHOW_IMPLICIT)


        val tabs = requireView().tabs

        val pagerAdapter = TabsPagerAdapter(childFragmentManager)
        requireView().viewPager.adapter = pagerAdapter

        // Pager swipes move the tab strip, and the tab listener below sets the pager page, so both
        // stay on the same index.
        requireView().viewPager.addOnPageChangeListener(TabLayout.TabLayoutOnPageChangeListener(tabs))

        requireView().tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                source = tab.position
                requireView().viewPager.currentItem = source
                if (source == DOUBLICAT) {
                    adapter.setData(activity as SearchActivity, doublicatTags)
                    adapter.notifyDataSetChanged()
                    // Reapplying the current text makes the field filter again against the newly
                    // set tags.
                    showFilteredResults()
                } else {
                    adapter.setData(activity as SearchActivity, tenorSuggestions)
                    adapter.notifyDataSetChanged()
                }

                requireView().autoCompleteTextView?.setAdapter(adapter)
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {}

            override fun onTabReselected(tab: TabLayout.Tab) {}
        })

        val tenorHistoryJson = refaceApp(this).prefs.getTenorSearchHistory()
        val historyJson = refaceApp(this).prefs.getSearchHistory()

        // A TypeToken keeps the ArrayList<String> element type for Gson, which a plain class
        // literal cannot carry.
        val type = object : TypeToken<ArrayList<String?>?>() {}.type
        // The fallback gives an empty list when Gson yields null for the stored value.
        history = gson.fromJson<ArrayList<String>>(historyJson, type) ?: ArrayList()

        tenorHistory = gson.fromJson<ArrayList<String>>(tenorHistoryJson, type) ?: ArrayList()

        if (history.isEmpty() && tenorHistory.isEmpty()) {
            emptyHistoryBackground()
        }

        requireView().recentSV?.setOnTouchListener { _, _ ->
            hideKeyboard(activity as SearchActivity)
            // Returning false lets the scroll view still handle the touch after the keyboard is
            // hidden.
            false
        }
        requireView().clearButton.setOnClickListener {
            requireView().autoCompleteTextView?.setText("")
        }

        // Only Success results replace suggestions; other results leave the current list in place.
        model.tenorTagsSuggestion.observe(viewLifecycleOwner,
            Observer { result ->
                if (result is LiveResult.Success) {
                    tenorSuggestions = result.value
                    adapter.setData(activity as SearchActivity, result.value)
                    adapter.notifyDataSetChanged()

                    requireView().autoCompleteTextView?.setAdapter(adapter)
                }
            })

        // Stored only. The adapter receives these tags when the second tab is selected.
        model.doublicatTagsList.observe(viewLifecycleOwner, Observer { res ->
            doublicatTags = res
        })

        requireView().autoCompleteTextView?.setOnItemClickListener { parent, _, i, _ ->
            val selection = parent.getItemAtPosition(i).toString()
            // Recorded before routing, so the history includes the tag even if no listener is
            // attached.
            updateRecent(selection)

            if (source == TENOR){ tenorGifListener?.onTenorTagClick(selection) }
            else { listener?.onTagClicked(selection) }
        }

        requireView().autoCompleteTextView?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(characterSequence: CharSequence?, i: Int, i1: Int, i2: Int) {

            }

            override fun onTextChanged(characterSequence: CharSequence?, start: Int, before: Int, len: Int) {
                // The field's text decides, not len, which counts only the characters just inserted.
                if (!characterSequence.isNullOrEmpty()) {
                    requireView().clearButton.visibility = View.VISIBLE
                    hideRecentBackground()
                    // Only TENOR triggers a remote lookup. The other tab relies on the adapter
                    // filtering doublicatTags locally.
                    if(source == TENOR) {
                        model.tenorTag = characterSequence.toString()
                        model.loadTenorSuggestions()
                    }
                } else {
                    requireView().clearButton.visibility = View.INVISIBLE
                    if (history.isEmpty() && tenorHistory.isEmpty()) {
                        emptyHistoryBackground()
                    } else {
                        showRecentBackground()
                    }
                }
            }

            override fun afterTextChanged(editable: Editable?) {

            }
        })

        requireView().autoCompleteTextView?.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_ENTER && event.action == KeyEvent.ACTION_UP)    {

                val selection = requireView().autoCompleteTextView.text.toString()
                updateRecent(selection)

                if (source == TENOR){ tenorGifListener?.onTenorTagClick(selection) }
                else { listener?.onTagClicked(selection) }
                true
            } else false
        }
    }

    // The list is chosen by the pager's page, which the tab listener keeps equal to source.
    // Entries are appended without removing duplicates, and the whole list is rewritten to prefs
    // each time.
    private fun updateRecent(tagText: String) {
        if (requireView().viewPager.currentItem == TENOR) {
            tenorHistory.add(tagText)
            refaceApp(this).prefs.setTenorSearchHistory(gson.toJson(tenorHistory))
        } else {
            history.add(tagText)
            refaceApp(this).prefs.setSearchHistory(gson.toJson(history))
        }
    }

    // Needs a focused view in the activity; with none, currentFocus is null and the !! throws.
    fun hideKeyboard(activity: Activity) {
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        //Find the currently focused view, so we can grab the correct window token from it.
        val view = activity.currentFocus
        imm.hideSoftInputFromWindow(view!!.windowToken, 0)
    }

    // This method and the two below switch among three states: recent list shown, everything
    // hidden while typing, and tryHF shown when both histories are empty.
    private fun showRecentBackground(){
        requireView().tryHF?.isGone = true
        requireView().recentTitle?.isGone = false
        requireView().recentTagsTenor?.isGone = false
        requireView().recentTagsReflect?.isGone = false
    }

    private fun hideRecentBackground(){
        requireView().tryHF?.isGone = true
        requireView().recentTitle?.isGone = true
        requireView().recentTagsTenor?.isGone = true
        requireView().recentTagsReflect?.isGone = true
    }

    private fun emptyHistoryBackground(){
        requireView().tryHF?.isGone = false
        requireView().recentTitle?.isGone = true
        requireView().recentTagsTenor?.isGone = true
        requireView().recentTagsReflect?.isGone = true
    }

    override fun onResume() {
        super.onResume()
        showFilteredResults()
    }

    // Setting the field's own text again fires the TextWatcher, so suggestions refresh. The cursor
    // is then moved to the end, e.g. to index 3 for "cat".
    private fun showFilteredResults() {
        val query = requireView().autoCompleteTextView?.text!!
        if (query.length > 0){
            hideRecentBackground()
            requireView().autoCompleteTextView?.setText(query)
            requireView().autoCompleteTextView?.setSelection(query.length)
        }
    }

    // Attaching fails fast with ClassCastException unless the host implements both
    // TenorGifListener and Listener.
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is TenorGifListener) tenorGifListener = context
        else { throw ClassCastException("$context should implement ${TenorGifListener::class.java.name}") }

        if (context is Listener) listener = context
        else { throw ClassCastException("$context should implement ${Listener::class.java.name}") }
    }

    interface Listener {
        fun onTagClicked(tag: String)
        fun onBackButtonClicked()
    }
}
