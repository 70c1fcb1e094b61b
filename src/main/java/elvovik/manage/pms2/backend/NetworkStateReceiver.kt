/*
 * Shows a "network is not connected" dialog through two paths. isNetworkAvailable checks
 * ConnectivityManager's active network directly. onReceive reacts to a connectivity broadcast
 * whose EXTRA_NO_CONNECTIVITY flag is true. Each path builds a new MaterialDialog from the given
 * context, which must be able to host a window.
 */
package elvovik.manage.pms2.backend

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager

import com.afollestad.materialdialogs.MaterialDialog

import elvovik.manage.pms2.R

class NetworkStateReceiver : BroadcastReceiver() {
    var connected: Boolean = false
    companion object {
        /**
         * Returns nothing; its only effect is the dialog shown when no connected active network
         * exists.
         */
        fun isNetworkAvailable(context: Context){

            val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            val activeNetwork = manager.activeNetworkInfo

            val dialog = MaterialDialog.Builder(context)
                    .title(R.string.network_is_not_connected)
                    .content(R.string.please_connect)
                    .positiveText(R.string.next).build()

            // A null activeNetworkInfo means there is no default network, so both null and
            // not-connected show the dialog.
            if (activeNetwork != null && activeNetwork.isConnected) {
                dialog.dismiss()
            }else{
                dialog.show()
            }

        }
    }

    override fun onReceive(context: Context, intent: Intent) {
        println("onReeive")

        if (intent.getExtras() != null) {
            val ni = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true)
            println("connect")
        }
        // The flag is true only when no network is left at all; a missing extra defaults to false
        // and shows nothing.
        val notConnected = intent.getExtras().getBoolean(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)

        if (notConnected) {
            println("Notconnect")
            val dialog = MaterialDialog.Builder(context)
                    .title(R.string.network_is_not_connected)
                    .content(R.string.please_connect)
                    .positiveText(R.string.next).build()

            dialog.show()
        }
    }
}
