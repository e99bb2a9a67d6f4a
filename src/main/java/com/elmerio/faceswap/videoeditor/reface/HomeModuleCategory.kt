/*
 * A HomeModule whose content is HomeModuleCategoryContent; HomeModuleDeserializer builds it for
 * "category".
 */
package com.elmerio.faceswap.videoeditor.reface

class HomeModuleCategory(type: String, id: Long, content: HomeModuleCategoryContent) : HomeModule<HomeModuleCategoryContent>(type, id, content)
