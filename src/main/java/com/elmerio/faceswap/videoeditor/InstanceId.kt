/*
 * Lazily gives one id per install: the stored Prefs value, or a new random UUID that is saved back
 * on first read.
 */
package com.elmerio.faceswap.videoeditor

import java.util.UUID

class InstanceId(
        private val prefs: Prefs
) {
    val id: String by lazy {
        prefs.instanceId ?: UUID.randomUUID().toString().apply {
            prefs.instanceId = this
        }
    }
}
