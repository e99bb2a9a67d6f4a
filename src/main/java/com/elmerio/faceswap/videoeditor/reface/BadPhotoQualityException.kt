package com.elmerio.faceswap.videoeditor.reface

/**
 * Carries no message or fields; callers can tell it apart only by type.
 */
class BadPhotoQualityException : RefaceException()
