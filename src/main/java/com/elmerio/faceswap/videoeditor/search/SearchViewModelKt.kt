package com.elmerio.faceswap.videoeditor.search

/**
 * Holds the simple class name, "SearchViewModel".
 */
private val TAG = SearchViewModel::class.java.simpleName
