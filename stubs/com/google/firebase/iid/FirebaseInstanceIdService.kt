/* Stand-in for the Firebase token service: a plain service whose onTokenRefresh the app overrides. */
package com.google.firebase.iid

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Nothing here calls onTokenRefresh; Firebase calls it when the token changes.
 */
open class FirebaseInstanceIdService : Service() {
    open fun onTokenRefresh() {}

    override fun onBind(intent: Intent?): IBinder? = null
}
