package com.elmerio.faceswap.videoeditor.newimage

import com.facebook.cache.common.CacheKey
import com.facebook.common.internal.Predicate

/**
 * Returns true for every key, so removeAll empties the whole cache.
 */
internal object AcceptAllCacheKeys : Predicate<CacheKey> {
    override fun apply(input: CacheKey) = true
}
