package com.elmerio.faceswap.videoeditor.util

import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class CallbackRegistry {

    private val registry = ConcurrentHashMap<String, Any>()

    fun register(cb: Any): String {
        val id = UUID.randomUUID().toString()
        registry[id] = cb
        return id
    }

    /**
     * Removing the entry means each id yields its callback at most once. T is erased, so a wrong
     * type is not caught here but fails where the caller uses it.
     */
    fun <T> claim(id: String): T? {
        @Suppress("UNCHECKED_CAST")
        return registry.remove(id) as? T
    }

    companion object {
        const val CALLBACK_ID = "callback_id"
    }
}
