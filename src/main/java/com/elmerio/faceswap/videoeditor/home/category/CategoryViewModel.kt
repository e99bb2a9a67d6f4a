/*
 * Hands category data to the UI through the app-wide category repository. It observes one
 * category's paged content as LiveData and asks the repository for the next page.
 */
package com.elmerio.faceswap.videoeditor.home.category

import android.app.Application

import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData

import com.elmerio.faceswap.videoeditor.refaceApp

class CategoryViewModel(application: Application) : AndroidViewModel(application) {
    fun watchCategory(categoryId: Long): LiveData<HomeModuleCategoryPaged> = refaceApp().categoryRepo.get(categoryId)

    fun nextCategoryPage(categoryId: Long) {
        refaceApp().categoryRepo.loadNextPage(categoryId)
    }
}
