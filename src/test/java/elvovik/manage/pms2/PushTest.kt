/*
 * Checks push handling. A data message with text posts a notification whose tap opens Login
 * carrying the record id. After login, the app goes through the orders list straight to that
 * record's detail, with no edit button. receive() feeds messages to the messaging service, and
 * posted notifications are read from the shadow NotificationManager.
 */
package elvovik.manage.pms2

import android.app.Notification
import android.app.NotificationManager
import android.view.View
import android.widget.TextView
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.messaging.RemoteMessage
import elvovik.manage.pms2.backend.PowerFirebaseInstanceIDService
import elvovik.manage.pms2.backend.PowerFirebaseMessagingService
import elvovik.manage.pms2.backend.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import recordserver.RecordServer

class PushTest : ServerTest() {
    private val notifications get() = shadowOf(context.getSystemService(NotificationManager::class.java)).allNotifications

    private fun receive(data: Map<String, String>) =
            Robolectric.setupService(PowerFirebaseMessagingService::class.java).onMessageReceived(RemoteMessage("server", data.toMutableMap()))

    @Test
    fun tappingTheNotificationLogsInAndOpensTheRecordReadOnly() {
        receive(mapOf("message" to "Order SO-003 changed", "page_id" to "P_ORDER", "tid" to "3", "tablename" to "orders"))
        val notification = notifications.single()
        assertEquals("Order SO-003 changed", notification.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(notification.contentIntent).savedIntent
        assertEquals(Login::class.java.name, tap.component!!.className)
        // The extra's key is User.instance.localTID, not a fixed string.
        assertEquals("3", tap.getStringExtra(User.instance.localTID))

        val login = start(Login::class.java, tap)
        type(login, R.id.editTextComp, "acme")
        type(login, R.id.editTextUser, "admin")
        type(login, R.id.editTextPassword, "secret1")
        click(login, R.id.btnLogin)
        val list = start(SubPageList::class.java, nextStarted(login))
        // No row is tapped: the list starts the detail screen by itself for the notified record.
        val detail = start(DetailviewActivity::class.java, nextStarted(list))
        assertEquals("SO-003", detail.findViewById<TextView>(R.id.textView2).text.toString())
        assertEquals(View.GONE, detail.findViewById<View>(R.id.btnTick).visibility)

        // back on the list, its reload leaves the user there
        val before = RecordServer.requests.size
        // Going through stop and restart makes the list reload, as it does on a return from the
        // detail screen.
        controller(list).pause().stop().restart().start().resume()
        waitFor("list reloaded") { RecordServer.requests.drop(before).any { it.first == "SubPage" } && list.findViewById<View>(R.id.pbProcessingX).visibility == View.GONE }
        // The extra time lets any late request arrive; none may be GetDirectPreview and no
        // activity may start, so the record is not opened a second time.
        Thread.sleep(500)
        TestUtil.idle()
        assertTrue(RecordServer.requests.drop(before).none { it.first == "GetDirectPreview" })
        assertNull(shadowOf(list).nextStartedActivity)
    }

    @Test
    fun messageWithoutTextPostsNothing() {
        receive(mapOf("page_id" to "P_ORDER", "tid" to "3"))
        // Without a message field, nothing is posted even though page_id and tid are present.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun refreshedTokenIsKeptOnUser() {
        Robolectric.setupService(PowerFirebaseInstanceIDService::class.java).onTokenRefresh()
        assertEquals(FirebaseInstanceId.getInstance().token, User.instance.firebaseToken)
    }
}
