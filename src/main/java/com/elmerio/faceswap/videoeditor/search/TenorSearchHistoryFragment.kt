/*
 * Shows the stored tenor search history as tappable rows and passes a tapped tag to the host.
 * onAttach checks that the host implements TenorGifListener. onViewCreated then parses the history
 * JSON from preferences and inflates one row per entry into the recentTagsTenor container.
 */
package com.elmerio.faceswap.videoeditor.search

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.elmerio.faceswap.videoeditor.R
import com.elmerio.faceswap.videoeditor.refaceApp
import com.elmerio.faceswap.videoeditor.grid.TenorGifListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class TenorSearchHistoryFragment : Fragment() {

    private var listener: TenorGifListener? = null

    private var history: ArrayList<String> = arrayListOf()
    private val gson = Gson()

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_search_history, container, false)

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Throwing here makes a host without the callback fail at attach, instead of letting taps
        // go silently unanswered.
        if (context is TenorGifListener) {
            listener = context
        } else {
            throw ClassCastException("$context should implement ${TenorGifListener::class.java.name}")
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val historyString = refaceApp().prefs.tenorSearchHistory
        val type = object : TypeToken<ArrayList<String>>() {}.type

        // A missing or empty preference makes Gson return null, so the list falls back to empty
        // and no rows are shown.
        history = gson.fromJson(historyString, type) ?: arrayListOf()

        // Iterates over a reversed copy, so the last stored entry becomes the top row.
        history.reversed().forEach() { tag ->
            val row = layoutInflater.inflate(R.layout.dropdown_item, null)
            (row.findViewById(R.id.listItem) as TextView).text = tag
            // Each listener captures its own row's tag; the ?. call ignores the tap when listener
            // is null.
            row.setOnClickListener { listener?.onTenorTagClick(tag) }
            requireView().findViewById<LinearLayout>(R.id.recentTagsTenor).addView(row)
        }
    }
}
