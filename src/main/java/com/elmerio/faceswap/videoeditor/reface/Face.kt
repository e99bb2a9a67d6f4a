package com.elmerio.faceswap.videoeditor.reface

/**
 * parrent_id is spelled as the server sends it. bbox holds the corners [[x1, y1], [x2, y2]].
 */
data class Face(
    val id: String,
    val face_versions: List<String>,
    val parrent_id: String,
    val bbox: List<Array<Int>>
)
