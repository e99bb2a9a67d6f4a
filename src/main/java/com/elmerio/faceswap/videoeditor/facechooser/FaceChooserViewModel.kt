package com.elmerio.faceswap.videoeditor.facechooser

/**
 * Private top-level value, visible only within this file.
 */
private val TAG = FaceChooserViewModel::class.java.simpleName
