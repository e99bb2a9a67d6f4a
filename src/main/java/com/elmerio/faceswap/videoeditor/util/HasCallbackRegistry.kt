/*
 * A contract for objects that expose a CallbackRegistry through a read-only property.
 */
package com.elmerio.faceswap.videoeditor.util

interface HasCallbackRegistry {
    val callbackRegistry: CallbackRegistry
}
