package com.elmerio.faceswap.videoeditor.reface

/**
 * A module of a type this app doesn't know; its content is not read.
 */
class HomeModuleUnknown(type: String, id: Long) : HomeModule<Unit>(type, id, Unit)
