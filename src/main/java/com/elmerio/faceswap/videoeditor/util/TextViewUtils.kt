/*
 * Swaps each URLSpan in a TextView's text for a URLSpanNoUnderline with the same URL and range.
 */
package com.elmerio.faceswap.videoeditor.util

import android.text.SpannableString
import android.text.style.URLSpan
import android.widget.TextView

fun removeUnderlines(textView: TextView) {
    // Works on a copy, so the TextView changes only when the text is reassigned at the end.
    val spannable = SpannableString(textView.text)
    val spans = spannable.getSpans(0, spannable.length, URLSpan::class.java)
    for (span in spans) {
        val start = spannable.getSpanStart(span)
        val end = spannable.getSpanEnd(span)
        spannable.removeSpan(span)
        // Flags 0 are passed, so the replaced span's original flags are not carried over.
        spannable.setSpan(URLSpanNoUnderline(span.url), start, end, 0)
    }
    textView.text = spannable
}

@JvmName("removeUnderlinesOf")
fun TextView.removeUnderlines(): Unit = removeUnderlines(this)
