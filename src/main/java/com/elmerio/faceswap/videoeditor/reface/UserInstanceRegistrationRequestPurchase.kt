/*
 * Holds three strings as an immutable value with generated equals and copy.
 */
package com.elmerio.faceswap.videoeditor.reface

data class UserInstanceRegistrationRequestPurchase(
    val applicationId: String,
    val subscriptionId: String,
    val purchaseToken: String
)
