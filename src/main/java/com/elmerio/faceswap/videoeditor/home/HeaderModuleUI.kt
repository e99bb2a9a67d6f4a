/*
 * Supplies the home list's top header row of view type 0. Its view holder writes the date label
 * once, when the holder is created, and bindViewHolder does nothing. The date therefore shows when
 * the holder was built, not when it is bound.
 */
package com.elmerio.faceswap.videoeditor.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.elmerio.faceswap.videoeditor.R
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class HeaderModuleUI(override val id: Long) : ModuleUI {
    override val itemViewType get() = 0

    override fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder =
        object : ModuleViewHolder(
            LayoutInflater.from(parent.context).inflate(R.layout.module_header, parent, false)
        ) {
            init {
                // The date reads as weekday, month name and day of month, formatted and uppercased
                // in the US locale so the text does not change with the device language.
                itemView.findViewById<TextView>(R.id.date)
                    .text = SimpleDateFormat(
                    "EEEE, MMMM d",
                    Locale.US
                ).format(Date()).toUpperCase(Locale.US)
            }
        }

    override fun bindViewHolder(holder: ModuleViewHolder) {
    }
}
