package com.elmerio.faceswap.videoeditor.reface

import okhttp3.Headers
import okhttp3.Headers.Companion.headersOf

/**
 * The SafetyNet attestation (JWS and the nonce it was made for) with the server's public key, sent
 * as headers on every authorised request.
 */
class Auth(
    val jws: String,
    val nonce: String,
    val publicKey: String
) {
    fun toHeaders(): Headers = headersOf(
        "X-SafetyNet-JWS", jws,
        "X-SafetyNet-Nonce", nonce,
        "X-Public-Key", publicKey
    )
}
