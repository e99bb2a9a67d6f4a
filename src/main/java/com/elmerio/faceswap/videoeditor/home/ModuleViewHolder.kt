package com.elmerio.faceswap.videoeditor.home

import android.view.View
import androidx.recyclerview.widget.RecyclerView

abstract class ModuleViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    /**
     * Called when the adapter recycles the holder. It does nothing by default.
     */
    open fun unbind() {
        // override if resources should be freed
    }
}
