/*
 * Passes the exception from a failed attestation task to the Single as an error.
 */
package com.elmerio.faceswap.videoeditor.reface

import com.google.android.gms.tasks.OnFailureListener

import io.reactivex.SingleEmitter

internal class SafetyNetRxAttestFailureCallback(private val emitter: SingleEmitter<String>) :
    OnFailureListener {
    override fun onFailure(e: Exception) = emitter.onError(e)
}
