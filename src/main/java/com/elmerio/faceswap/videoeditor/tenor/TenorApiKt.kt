@file:JvmName("TenorApiKt")

package com.elmerio.faceswap.videoeditor.tenor

private val TAG = TenorApi::class.java.simpleName
/**
 * Sent as the key query parameter on every Tenor request.
 */
const val TENOR_API_KEY = "YOUR_TENOR_API_KEY"
