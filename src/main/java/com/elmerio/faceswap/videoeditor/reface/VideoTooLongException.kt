/*
 * Adds no members to RefaceException, so callers can tell it apart only by type.
 */
package com.elmerio.faceswap.videoeditor.reface

class VideoTooLongException : RefaceException()
