package com.elmerio.faceswap.videoeditor.newimage

/**
 * Same string as the javaClass.simpleName tags used in CameraPreview.
 */
private val TAG = CameraPreview::class.java.simpleName
