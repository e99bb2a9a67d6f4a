package com.elmerio.faceswap.videoeditor.newimage

/**
 * Log tag of this file; private, as the package's other files declare their own TAG.
 */
private val TAG = CameraFragment::class.java.simpleName
