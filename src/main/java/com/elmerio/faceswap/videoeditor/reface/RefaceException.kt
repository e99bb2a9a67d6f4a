package com.elmerio.faceswap.videoeditor.reface

/**
 * Ошибка обработки фото
 */
abstract class RefaceException : Exception()
