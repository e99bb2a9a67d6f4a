package com.elmerio.faceswap.videoeditor.profile

/**
 * Simple class name of EditFacesViewModel, read once when the file loads.
 */
private val TAG = EditFacesViewModel::class.java.simpleName
