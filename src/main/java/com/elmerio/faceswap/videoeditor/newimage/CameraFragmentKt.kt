package com.elmerio.faceswap.videoeditor.newimage

/**
 * Log tag shared by this package's breadcrumbs and error reports.
 */
internal val TAG = CameraFragment::class.java.simpleName
