/*
 * Value holder where customer_user_id may be null but instance_user_id may not.
 */
package com.elmerio.faceswap.videoeditor.reface

data class UserInstanceRegistrationResponse(
    val instance_user_id: String,
    val customer_user_id: String?
)
