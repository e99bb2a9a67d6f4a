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
     * Removing the entry means each id yields its callback at most once. The caller casts it to
     * the type it expects.
     */
    fun claim(id: String): Any? {
        return registry.remove(id)
    }

    companion object {
        const val CALLBACK_ID = "callback_id"
    }
}
