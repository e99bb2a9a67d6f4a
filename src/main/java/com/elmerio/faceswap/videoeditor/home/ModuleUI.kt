/*
 * Contract for a home list entry that creates and binds its own view holder.
 */
package com.elmerio.faceswap.videoeditor.home

import android.view.ViewGroup

interface ModuleUI {
    val id: Long
    val itemViewType: Int

    fun bindViewHolder(holder: ModuleViewHolder)

    fun createUniversalViewHolder(parent: ViewGroup): ModuleViewHolder

}
