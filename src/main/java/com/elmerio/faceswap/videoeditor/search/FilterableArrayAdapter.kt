/*
 * Adapter for a dropdown that filters a string list as the user types and colours every occurrence
 * of the typed text. setData must run before getView, because it sets up the lateinit inflater and
 * the notNull colour, which throw if read while unset. The Filter writes the last constraint into
 * text and publishes its result into mDataFiltered. getCount, getItem and getView read that list,
 * and getView passes text to highlight for each row.
 */
package com.elmerio.faceswap.videoeditor.search

import android.content.Context
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Filter
import android.widget.Filterable
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.elmerio.faceswap.videoeditor.R
import java.text.Normalizer
import java.util.Locale
import kotlin.math.min
import kotlin.properties.Delegates

class FilterableArrayAdapter : BaseAdapter(), Filterable {
    private var mData: List<String> = listOf()
    private var mDataFiltered: List<String> = listOf()
    private lateinit var mLayoutInflater: LayoutInflater
    /**
     * Matches runs of whitespace so the constraint's inner spaces collapse to one.
     */
    private val emptySpaces = Regex("\\s+")
    private var colorLightGreyBluish by Delegates.notNull<Int>()
    /**
     * Last non-empty constraint, and it is left unchanged when the constraint becomes empty.
     */
    private var text: String = ""

    fun setData(context: Context, data: List<String>) {
        mData = data
        mDataFiltered = data
        mLayoutInflater = LayoutInflater.from(context)
        colorLightGreyBluish = ContextCompat.getColor(context, R.color.colorLightGreyBluish)
    }


    fun highlight(search: String, originalText: String): CharSequence {
        // ignore case and accents
        // the same thing should have been done for the search text
        val normalizedText = Normalizer.normalize(originalText, Normalizer.Form.NFD)
            .lowercase(Locale.ENGLISH)
        val lowerSearch = search.lowercase(Locale.ENGLISH)
        // For example, with search "ab" and text "Abcab", the normalized text is "abcab", the
        // first hit is at 0, and the loop colours [0,2) and [3,5).
        val searchIndex = normalizedText.indexOf(lowerSearch)

        if (searchIndex < 0) {
            // not found, nothing to do
            return originalText
        } else {
            // highlight each appearance in the original text
            // while searching in normalized text
            val highlightedText = SpannableString(originalText)
            var index = searchIndex

            while (index >= 0) {
                // NFD can split an accented letter into a base letter plus a combining mark,
                // making normalizedText longer than originalText. The min calls keep both span
                // ends inside originalText.
                val end = min((index + search.length), originalText.length)
                highlightedText.setSpan(
                    ForegroundColorSpan(colorLightGreyBluish),
                    min(index, originalText.length),
                    end,
                    Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
                )

                // search next occurrence of the search string, past this one in the normalized
                // text, as a clamped end may not move on
                index = normalizedText.indexOf(lowerSearch, index + lowerSearch.length)
            }

            return highlightedText
        }
    }


    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val view = mLayoutInflater.inflate(R.layout.search_filter_dropdown_item, null)
        view.findViewById<TextView>(R.id.listItem).text = highlight(text, mDataFiltered[position])
        return view
    }

    override fun getItem(position: Int): Any = mDataFiltered[position]

    /**
     * The id is just the position, so after a new filter result the same id can refer to a
     * different string.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun getCount(): Int = mDataFiltered.size

    override fun getFilter(): Filter {
        return object : Filter() {
            override fun performFiltering(constraint: CharSequence?): FilterResults {
                val results = FilterResults()
                // An empty or null constraint restores the full list unfiltered.
                if (constraint.isNullOrEmpty()) {
                    results.count = mData.size
                    results.values = mData
                } else {
                    // This runs on the Filter's worker thread, so text is written off the UI
                    // thread while getView reads it on the UI thread.
                    text = constraint.toString()
                    val normalizedConstraint =
                        constraint.toString().lowercase(Locale.getDefault()).trim()
                    // For example, "  Foo   bar " becomes "foo   bar" after lowercasing and
                    // trimming, then "foo bar", which matches only entries containing that exact
                    // phrase.
                    val filterPattern = normalizedConstraint.replace(emptySpaces, " ")
                    val filteredList = mData
                        .filter { it.lowercase(Locale.getDefault()).contains(filterPattern) }
                        .sortedWith(SearchComparator(filterPattern))
                        .toList()
                    results.count = filteredList.size
                    results.values = filteredList
                }

                return results
            }

            override fun publishResults(constraint: CharSequence?, results: FilterResults?) {
                @Suppress("UNCHECKED_CAST")
                mDataFiltered = results?.values as List<String>
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Puts entries that start with the keyword, ignoring case, ahead of all others. Each group is
     * ordered by case-sensitive String.compareTo. With keyword "ca", "cat" sorts before "scar"
     * because only "cat" has the prefix.
     */
    class SearchComparator(keyword: String) : Comparator<String> {
        var keyWord: String? = keyword

        override fun compare(item1: String, item2: String): Int = when {
            item1.startsWith(keyWord!!, ignoreCase = true) -> {
                if (item2.startsWith(keyWord!!, ignoreCase = true)) {
                    item1.compareTo(item2)
                } else {
                    -1
                }
            }
            item2.startsWith(keyWord!!, ignoreCase = true) -> 1
            else -> item1.compareTo(item2)
        }
    }
}
