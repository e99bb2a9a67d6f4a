/*
 * Immutable registration payload pairing an application id with a list of purchase entries and
 * several identifier strings.
 */
package com.elmerio.faceswap.videoeditor.reface

data class UserInstanceRegistrationRequest(
    val applicationId: String,
    val purchase_ids: List<UserInstanceRegistrationRequestPurchase>,
    val appsflyer_id: String,
    val instance_user_id: String,
    val intercom_id: String,
    val advertising_id: String
)
