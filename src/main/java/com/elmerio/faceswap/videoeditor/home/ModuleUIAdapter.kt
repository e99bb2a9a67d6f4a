/*
 * Shows a list of ModuleUI entries in a RecyclerView, where each entry supplies its own id, view
 * type, holder and binding. setNewModules replaces the whole list and redraws all of it.
 */
package com.elmerio.faceswap.videoeditor.home

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.ConcurrentHashMap

class ModuleUIAdapter : RecyclerView.Adapter<ModuleViewHolder>() {
    private var modules: List<ModuleUI> = emptyList()
    /**
     * Maps each view type to the last module registered with it, and that module then creates
     * every holder of that type.
     */
    private val viewHolderCreators = ConcurrentHashMap<Int, ModuleUI>()

    init {
        setHasStableIds(true)
    }

    fun setNewModules(newModules: List<ModuleUI>) {
        modules = newModules
        for (module in newModules) {
            val prior = viewHolderCreators[module.itemViewType]
            // Two different classes sharing one type would hand one class's holder to the other's
            // bind, so this throws; two RedAlertModuleUI instances, both on type 42, pass.
            if (prior != null && prior.javaClass != module.javaClass) {
                throw Exception("conflicting view type")
            }

            viewHolderCreators[module.itemViewType] = module
        }
        notifyDataSetChanged()
    }

    override fun getItemId(position: Int): Long {
        return modules[position].id
    }

    override fun getItemViewType(position: Int): Int {
        return modules[position].itemViewType
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ModuleViewHolder {
        return viewHolderCreators[viewType]!!.createUniversalViewHolder(parent)
    }

    override fun getItemCount() = modules.size

    override fun onBindViewHolder(holder: ModuleViewHolder, position: Int) {
        modules[position].bindViewHolder(holder)
    }

    override fun onViewRecycled(holder: ModuleViewHolder) {
        holder.unbind()
    }
}
