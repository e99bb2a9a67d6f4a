package com.elmerio.faceswap.videoeditor.search

/**
 * Top-level tag, visible only within this file.
 */
private val TAG = TenorTrendingViewModel::class.java.simpleName
