/*
 * A home module whose content is one paged category, with type and id passed to HomeModule.
 */
package com.elmerio.faceswap.videoeditor.home.category

import com.elmerio.faceswap.videoeditor.reface.HomeModule

class HomeModuleCategoryPaged(type: String, id: Long, content: HomeModuleCategoryPagedContent) : HomeModule<HomeModuleCategoryPagedContent>(type, id, content)
