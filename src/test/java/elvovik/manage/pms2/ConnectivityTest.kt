/*
 * Robolectric tests of connectivity. A receiver for the connectivity broadcast shows the
 * not-connected dialog only when no network is left. isNetworkAvailable shows it when there is no
 * active network. ReactiveConnectivity reports the current type and each change, and stops once
 * disposed.
 */
package elvovik.manage.pms2

import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import com.afollestad.materialdialogs.MaterialDialog
import elvovik.manage.pms2.backend.NetworkStateReceiver
import io.github.lanrero.reactiveconnectivity.ConnectivityType
import io.github.lanrero.reactiveconnectivity.ReactiveConnectivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetwork
import org.robolectric.shadows.ShadowNetworkInfo

@RunWith(RobolectricTestRunner::class)
class ConnectivityTest {
    /**
     * Getters, so each use reads the current application and its ConnectivityManager.
     */
    private val context get() = RuntimeEnvironment.getApplication()
    private val manager get() = context.getSystemService(ConnectivityManager::class.java)
    /**
     * A connected Wi-Fi NetworkInfo that the tests set as the active network.
     */
    private val wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)

    @Before
    fun setUp() = TestUtil.pauseFrames()

    /**
     * Title of the latest dialog, or null when there is none; the cast fails if that dialog is not
     * a MaterialDialog.
     */
    private fun shownTitle() = (ShadowDialog.getLatestDialog() as MaterialDialog?)?.titleView?.text?.toString()

    @Suppress("DEPRECATION")
    @Test
    fun registeredReceiverShowsTheDialogOnlyWithoutConnectivity() {
        // EXTRA_NO_CONNECTIVITY false means a network remains, so no dialog may appear.
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false))
        TestUtil.idle()
        assertNull(ShadowDialog.getLatestDialog())
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, true))
        TestUtil.idle()
        assertEquals(context.getString(R.string.network_is_not_connected), shownTitle())
    }

    @Test
    fun isNetworkAvailableShowsTheDialogWhenTheActiveNetworkIsMissing() {
        shadowOf(manager).setActiveNetworkInfo(wifi)
        NetworkStateReceiver.isNetworkAvailable(context)
        // Passes when no dialog was ever shown or the latest one is not showing.
        assertTrue(ShadowDialog.getLatestDialog()?.isShowing != true)
        shadowOf(manager).setActiveNetworkInfo(null)
        NetworkStateReceiver.isNetworkAvailable(context)
        assertEquals(context.getString(R.string.network_is_not_connected), shownTitle())
    }

    @Test
    fun streamReportsTheCurrentTypeAndEachChangeUntilDisposed() {
        shadowOf(manager).setActiveNetworkInfo(wifi)
        val seen = mutableListOf<ConnectivityType>()
        // Every emitted type is appended to seen.
        val connectivity = ReactiveConnectivity(context, { seen.add(it) })
        connectivity.subscribe()
        // The first emission has to be the current type, from the Wi-Fi network set above.
        waitFor { seen == listOf(ConnectivityType.WIFI) }

        shadowOf(manager).setActiveNetworkInfo(null)
        // The test fires onLost itself on every registered callback; with no active network, the
        // next reading is NOT_CONNECTED.
        shadowOf(manager).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        waitFor { seen == listOf(ConnectivityType.WIFI, ConnectivityType.NOT_CONNECTED) }

        connectivity.dispose()
        // Disposal must unregister the callback. The empty list shows it did, and seen still
        // holding two entries shows that nothing came after.
        waitFor { shadowOf(manager).networkCallbacks.isEmpty() }
        assertEquals(2, seen.size)
    }

    /**
     * Polls condition every 10 ms, idling between checks so posted work runs, and fails once 10
     * seconds have passed.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 10000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out")
            Thread.sleep(10)
            TestUtil.idle(50)
        }
    }
}
