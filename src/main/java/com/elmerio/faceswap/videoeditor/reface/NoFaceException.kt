package com.elmerio.faceswap.videoeditor.reface

/**
 * Реф не смог найти на загруженном фото лицо для обработки.
 */
class NoFaceException : RefaceException()
