/*
 * Ends the Single from attest with the attestation response's JWS result string as its value, once
 * the SafetyNet task succeeds.
 */
package com.elmerio.faceswap.videoeditor.reface

import com.google.android.gms.safetynet.SafetyNetApi
import com.google.android.gms.tasks.OnSuccessListener

import io.reactivex.SingleEmitter

internal class SafetyNetRxAttestSuccessCallback(private val emitter: SingleEmitter<String>) :
    OnSuccessListener<SafetyNetApi.AttestationResponse> {
    override fun onSuccess(response: SafetyNetApi.AttestationResponse) =
        emitter.onSuccess(response.jwsResult)
}
