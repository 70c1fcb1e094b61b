/*
 * Implements ServiceConnection with empty callbacks, so a binding made with it reacts to neither
 * connection nor disconnection.
 */
package io.github.lanrero.reactiveconnectivity

import android.content.ComponentName
import android.content.ServiceConnection
import android.os.IBinder

class MobileConnectivityType() : ServiceConnection{
    override fun onServiceDisconnected(name: ComponentName?) {

    }

    override fun onServiceConnected(name: ComponentName?, service: IBinder?) {

    }
}
