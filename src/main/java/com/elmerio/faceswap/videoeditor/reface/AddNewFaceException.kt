/*
 * Subclasses RefaceException with a no-argument constructor and no added members.
 */
package com.elmerio.faceswap.videoeditor.reface

class AddNewFaceException : RefaceException()
