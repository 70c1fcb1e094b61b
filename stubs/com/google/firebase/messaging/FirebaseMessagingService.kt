/* Stand-in for Firebase messaging (the push service can't be had): a plain service and its message. */
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

class RemoteMessage(val from: String?, val data: MutableMap<String, String>, val notification: Notification? = null) {
    class Notification(val title: String?, val body: String?)
}

open class FirebaseMessagingService : Service() {
    /**
     * Nothing here calls this; Firebase calls it for each incoming message.
     */
    open fun onMessageReceived(remoteMessage: RemoteMessage?) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
