/*
 * Wraps a SafetyNet attestation in an RxJava Single. Each subscription starts a new attest call
 * with the nonce and API key. The two callback classes pass the JWS string or the failure to the
 * emitter.
 */
package com.elmerio.faceswap.videoeditor.reface

import android.content.Context

import com.google.android.gms.safetynet.SafetyNet

import io.reactivex.Single

/**
 * Обертка для работы с Google SafetyNet.
 */
class SafetyNetRx(private val context: Context, private val apiKey: String) {

    fun attest(nonce: ByteArray): Single<String> = Single.create<String>{ emitter ->
        SafetyNet.getClient(context)
            .attest(nonce, apiKey)
            .addOnSuccessListener(SafetyNetRxAttestSuccessCallback(emitter))
            .addOnFailureListener(SafetyNetRxAttestFailureCallback(emitter))
    }
}
