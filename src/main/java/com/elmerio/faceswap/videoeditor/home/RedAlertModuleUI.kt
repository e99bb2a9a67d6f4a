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
            // The text is set when the holder is created and binding does nothing, so the holder
            // shows the message of the module that created it.
            it.findViewById<TextView>(R.id.message).text = message
            object : ModuleViewHolder(it) {}
        }
    }

    override fun bindViewHolder(holder: ModuleViewHolder) {
        //Ignore
    }
}
