package com.elmerio.faceswap.videoeditor.newimage

typealias SpacingItemDecoration = com.elmerio.faceswap.videoeditor.grid.SpacingItemDecoration
