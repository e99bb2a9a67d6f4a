/*
 * Turns one home-screen module JSON object into a typed HomeModule. The id and type are read the
 * same way for every module. The content member goes back through Gson's context only for the
 * known types, mapped to the class that matches the type.
 */
package com.elmerio.faceswap.videoeditor.reface

import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import java.lang.reflect.Type

/**
 * Picks the module class by its "type": "promo" or "category"; any other type gives
 * HomeModuleUnknown.
 */
class HomeModuleDeserializer : JsonDeserializer<HomeModule<*>> {
    override fun deserialize(json: JsonElement, typeOfT: Type, context: JsonDeserializationContext): HomeModule<*> {
        val module = json.asJsonObject
        // A missing type or id member gives null from the object, and the read fails here, before
        // the type is checked.
        val type = module["type"].asString
        val id = module["id"].asLong
        val content = module["content"]
        return when (type) {
            "promo" -> HomeModulePromo(type, id, context.deserialize(content, Promo::class.java))
            "category" -> HomeModuleCategory(type, id, context.deserialize(content, HomeModuleCategoryContent::class.java))
            else -> HomeModuleUnknown(type, id)
        }
    }
}
