/*
 * A RefaceException with no message or fields, told apart only by type.
 */
package com.elmerio.faceswap.videoeditor.reface

class SafetyNetNegativeException : RefaceException()
