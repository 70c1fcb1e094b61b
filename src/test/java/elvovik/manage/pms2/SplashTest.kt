/*
 * Checks that the first screen, SettingActivity, shows the text BPM and starts Login only once
 * five seconds of main-looper time have passed. It then checks that Login, built from that intent,
 * has a spinner with four items.
 */
package elvovik.manage.pms2

import android.widget.EditText
import android.widget.Spinner
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SplashTest {
    @Before
    fun setUp() = TestUtil.pauseFrames()

    @Test
    fun splashShowsBpmThenOpensLoginAfterFiveSeconds() {
        val splash = Robolectric.buildActivity(SettingActivity::class.java).setup().get()
        // first throws NoSuchElementException when no shown text equals BPM, so a missing label
        // fails here.
        assertEquals("BPM", TestUtil.texts(splash.window.decorView).first { it == "BPM" })

        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        // After four seconds nothing has started yet; nextStartedActivity takes the intent off the
        // queue, so the later call sees only newer starts.
        assertNull(shadowOf(splash).nextStartedActivity)
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS)
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(Login::class.java.name, next.component!!.className)

        val login = Robolectric.buildActivity(Login::class.java, next).setup().get()
        login.findViewById<EditText>(R.id.editTextComp)
        login.findViewById<EditText>(R.id.editTextUser)
        login.findViewById<EditText>(R.id.editTextPassword)
        assertEquals(4, login.findViewById<Spinner>(R.id.spinner).adapter.count)
    }
}
