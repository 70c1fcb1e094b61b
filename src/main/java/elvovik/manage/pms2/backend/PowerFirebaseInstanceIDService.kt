/*
 * When Firebase Instance ID refreshes the token, the current token is fetched and stored on the
 * shared User.instance; no server call is made here. A null token throws NullPointerException.
 */
package elvovik.manage.pms2.backend

import android.util.Log

import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.FirebaseInstanceIdService

class PowerFirebaseInstanceIDService : FirebaseInstanceIdService() {

    private var TAG: String = "MyFirebaseInstanceIDService"

    override fun onTokenRefresh() {
        var refreshedToken: String? = FirebaseInstanceId.getInstance().token

        Log.d(TAG, "New Token received")

        sendRegistrationToServer(refreshedToken ?: throw NullPointerException())
    }

    private fun sendRegistrationToServer(refreshedToken: String) {
        User.instance.firebaseToken = refreshedToken
    }
}
