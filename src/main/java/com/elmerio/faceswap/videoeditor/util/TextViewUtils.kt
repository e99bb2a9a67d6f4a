package com.elmerio.faceswap.videoeditor.util

import android.text.SpannableString
import android.text.style.URLSpan
import android.widget.TextView

fun removeUnderlines(textView: TextView) {
    // Copied so spans can be swapped even when the current text is not spannable.
    val s = SpannableString(textView.text)
    val spans = s.getSpans(0, s.length, URLSpan::class.java)
    for (span in spans) {
        val start = s.getSpanStart(span)
        val end = s.getSpanEnd(span)
        s.removeSpan(span)
        // The same URL and range are kept; only the span type changes.
        s.setSpan(URLSpanNoUnderline(span.url), start, end, 0)
    }
    textView.text = s
}

@JvmName("removeUnderlinesOf")
fun TextView.removeUnderlines(): Unit = removeUnderlines(this)
