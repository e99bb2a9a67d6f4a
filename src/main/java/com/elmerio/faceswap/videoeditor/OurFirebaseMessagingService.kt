/*
 * Receives Firebase Cloud Messaging callbacks and forwards Intercom pushes and new tokens to the
 * Intercom client. Messages that are not Intercom pushes get only the base handler.
 */
package com.elmerio.faceswap.videoeditor

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import io.intercom.android.sdk.push.IntercomPushClient

class OurFirebaseMessagingService : FirebaseMessagingService() {

    private val intercomPushClient = IntercomPushClient()

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        if (intercomPushClient.isIntercomPush(data)) {
            intercomPushClient.handlePush(application, data)
        }
    }

    override fun onNewToken(refreshedToken: String) {
        super.onNewToken(refreshedToken)
        // Each refreshed token is sent so that Intercom can keep reaching this device.
        intercomPushClient.sendTokenToIntercom(application, refreshedToken)
    }

}
