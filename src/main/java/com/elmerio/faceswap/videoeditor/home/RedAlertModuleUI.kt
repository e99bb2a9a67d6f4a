/*
 * A home list entry that shows a message in the module_red_alert layout under the fixed view type
 * 42.
 */
package com.elmerio.faceswap.videoeditor.home

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.TextView
import com.elmerio.faceswap.videoeditor.R

class RedAlertModuleUI(override val id: Long, private val message: String) : ModuleUI {
    override val itemViewType: Int
        get() = 42

    override fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder {
        return LayoutInflater.from(parent.context).inflate(R.layout.module_red_alert, parent, false).let {
            // The text set here comes from whichever alert created the holder, and the adapter
            // still calls bindViewHolder before the holder is shown.
            it.findViewById<TextView>(R.id.message).text = message
            object : ModuleViewHolder(it) {}
        }
    }

    // A recycled holder may come from another alert, so binding sets this module's message.
    override fun bindViewHolder(holder: ModuleViewHolder) {
        holder.itemView.findViewById<TextView>(R.id.message).text = message
    }
}
