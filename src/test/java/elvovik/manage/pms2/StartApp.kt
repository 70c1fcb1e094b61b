/*
 * Steps through the screens in turn, starting from SettingActivity. Each screen is built and
 * resumed, given six seconds of main-looper time and has its shown texts printed, and the intent
 * it started, if any, builds the next screen.
 */
package elvovik.manage.pms2

import android.app.Activity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import recordserver.RecordServer
import java.net.URL

/**
 * Starts the app as its launcher does, under Robolectric, and prints the texts of each screen it
 * reaches, with the stand-in record server running. Run by the README's start command; not part of the test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartApp {
    @Test
    fun start() {
        TestUtil.pauseFrames()
        // URL.port gives -1 when the api address names no port.
        RecordServer.start(URL(RuntimeEnvironment.getApplication().getString(R.string.api)).port)
        var activity: Activity = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        while (true) {
            // Six seconds is past the splash's five-second delay, so its start of Login is caught.
            TestUtil.idle(6000)
            println("== ${activity.javaClass.simpleName}: ${TestUtil.texts(activity.window.decorView)}")
            // The loop ends at the first screen that started nothing.
            val next = shadowOf(activity).nextStartedActivity ?: break
            activity = Robolectric.buildActivity(Class.forName(next.component!!.className) as Class<Activity>, next).setup().get()
        }
    }
}
