package com.elmerio.faceswap.videoeditor.billing

/**
 * ключ для экрана, с которого был переход на покупку
 */
const val PREVIOUS_SCREEN = "previous_screen"
