/*
 * Base of all the screen tests. Every test runs under Robolectric, starts RecordServer on the port
 * of the api URL resource, and drives activities through helpers that tap, type, select and wait.
 * Server replies arrive on other threads, so waitFor keeps draining the main looper until a
 * condition holds or 20 seconds pass. start() keeps each activity's controller so that tests can
 * pause and resume it later. logIn and openOrders chain these helpers into the usual paths to the
 * main screen and the orders list.
 */
package elvovik.manage.pms2

import android.app.Activity
import android.content.Context
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import android.support.v7.widget.RecyclerView
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import recordserver.RecordServer
import java.net.URL

/** Tests that drive the app's screens against the stand-in record server. */
@RunWith(RobolectricTestRunner::class)
abstract class ServerTest {
    /**
     * The application of the current Robolectric environment, new for each test.
     */
    val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        TestUtil.pauseFrames()
        // The server listens on the port of the app's api URL, so the app's requests reach it
        // unchanged.
        RecordServer.start(URL(context.getString(R.string.api)).port)
    }

    /** Runs the main looper until the condition holds, as replies arrive from the server. */
    fun waitFor(what: String = "condition", condition: () -> Boolean) {
        // The deadline is 20 seconds from now; past it, the loop fails and names what it was
        // waiting for.
        val deadline = System.currentTimeMillis() + 20000
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
            // Each pass sleeps 10 ms and then runs the looper, so posted replies and UI work are
            // done before the condition is checked again.
            TestUtil.idle(50)
        }
    }

    /** Waits for the activity to start another one and returns that one's intent. */
    fun nextStarted(activity: Activity) = shadowOf(activity).let { shadow ->
        var next: android.content.Intent? = null
        // nextStartedActivity removes the intent it returns, so the one found is kept in next.
        waitFor("an activity started by ${activity.javaClass.simpleName}") { next = shadow.nextStartedActivity; next != null }
        next!!
    }

    /**
     * Keyed by activity instance. Only activities made through start() have an entry, and
     * controller() throws for any other.
     */
    private val controllers = HashMap<Activity, org.robolectric.android.controller.ActivityController<*>>()

    fun <T : Activity> start(cls: Class<T>, intent: android.content.Intent? = null): T =
            Robolectric.buildActivity(cls, intent).setup().also { controllers[it.get()] = it }.get().also { TestUtil.idle() }

    /** The lifecycle of a started activity, to pause and resume it as another screen comes and goes. */
    fun controller(activity: Activity) = controllers.getValue(activity)

    fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

    fun click(view: View) {
        view.performClick()
        TestUtil.idle()
    }

    /** Picks a spinner entry as the framework reports a user's pick: with the shown view. */
    fun select(spinner: android.widget.Spinner, position: Int) {
        val listener = spinner.onItemSelectedListener
        // With no listener, setSelection is enough. Otherwise the listener is called directly with
        // the shown view, passing the position as the id.
        if (listener == null) spinner.setSelection(position)
        else listener.onItemSelected(spinner, spinner.selectedView, position, position.toLong())
        TestUtil.idle()
    }

    fun click(activity: Activity, id: Int) = click(activity.findViewById<Button>(id))

    /** Logs in through the Login screen and returns the MainActivity that it opens. */
    fun logIn(company: String = "acme", login: String = "admin", password: String = "secret1"): MainActivity {
        val screen = start(Login::class.java)
        type(screen, R.id.editTextComp, company)
        type(screen, R.id.editTextUser, login)
        type(screen, R.id.editTextPassword, password)
        click(screen, R.id.btnLogin)
        return start(MainActivity::class.java, nextStarted(screen))
    }

    /** From the home menu ("Sales") to its sub menu and then to the "Orders" list. */
    fun openOrders(login: String = "admin", password: String = "secret1"): SubPageList {
        val main = logIn(login = login, password = password)
        val menu = main.findViewById<RecyclerView>(R.id.menu_list)
        // A row's view holder exists only after the menu reply is bound, so this waits for row 0.
        waitFor("menu rows") { menu.findViewHolderForAdapterPosition(0) != null }
        click(menu.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.placeHolder))
        val subMenu = start(SubMenuPage::class.java, nextStarted(main))
        // The sub menu header repeats the tapped menu row: "Sales" with a count of 2.
        assertEquals("Sales", subMenu.findViewById<TextView>(R.id.menu_name).text.toString())
        assertEquals("2", subMenu.findViewById<TextView>(R.id.menu_count).text.toString())
        val rows = subMenu.findViewById<RecyclerView>(R.id.submenu_list)
        waitFor("sub menu rows") { rows.findViewHolderForAdapterPosition(0) != null }
        assertEquals("Orders", rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<TextView>(R.id.menu_name).text.toString())
        click(rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.placeHolder))
        val list = start(SubPageList::class.java, nextStarted(subMenu))
        waitFor("record rows") { list.findViewById<RecyclerView>(R.id.subpage_list).childCount > 0 }
        return list
    }

}
