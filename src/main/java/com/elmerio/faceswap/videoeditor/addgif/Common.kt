package com.elmerio.faceswap.videoeditor.addgif

// Constants shared between the gif picker fragments
const val USER_GIF = "USER_GIF"
