/*
 * Shows stored search history as tappable rows and forwards a tapped entry to the host. onAttach
 * requires the host context to implement SearchByTagFragment.Listener and throws
 * ClassCastException otherwise, so listener is set before any row exists. onViewCreated reads the
 * JSON string from prefs.searchHistory, parses it with Gson into a string list, and appends one
 * row per entry to the recentTagsReflect container.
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
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class DoublicatSearchHistoryFragment : Fragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_search_history_doublicat, container, false)

    var listener: SearchByTagFragment.Listener? = null
    private var history: ArrayList<String> = arrayListOf()
    private val gson = Gson()
    override fun onAttach(context: Context) {
        super.onAttach(context)
        listener = (context as? SearchByTagFragment.Listener)
            ?: throw ClassCastException("$context should implement ${SearchByTagFragment.Listener::class.java.name}")
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val historyJsonString = refaceApp(this).prefs.searchHistory
        val type = object : TypeToken<ArrayList<String>>() {}.type
        // Gson returns null for null input, so the elvis falls back to an empty list and no rows
        // are added.
        val originalHistory: ArrayList<String> = gson.fromJson(historyJsonString, type) ?: arrayListOf()
        history = originalHistory

        // Iterates in reverse, so the entry stored last appears first; for ["a","b","c"] the rows
        // read c, b, a.
        originalHistory.reversed().forEach { s ->
            val row = layoutInflater.inflate(R.layout.dropdown_item, null)
            val rowText = row.findViewById<TextView>(R.id.listItem)
            rowText.text = s
            row.setOnClickListener {
                // Each row captures its own string, and a tap sends exactly that text to
                // onTagClicked.
                listener?.onTagClicked(s)
            }
            requireView().findViewById<LinearLayout>(R.id.recentTagsReflect).addView(row)
        }


    }
}
