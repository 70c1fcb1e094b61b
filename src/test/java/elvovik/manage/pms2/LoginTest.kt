/*
 * Covers the login screens. A right password stores credentials and one menu per language and
 * opens the main screen, after which a restarted Login forwards straight to it. Wrong or
 * incomplete input and the forgot-password dialog answer with toasts, read through toast().
 * GlorySkyLogin logs in with a company id it supplies itself. The server's request log shows what
 * was sent, or that nothing was.
 */
package elvovik.manage.pms2

import android.content.Context
import android.view.MotionEvent
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import recordserver.RecordServer

class LoginTest : ServerTest() {
    private fun toast() = ShadowToast.getTextOfLatestToast()

    @Test
    fun rightPasswordKeepsCredentialsCachesMenusForEveryLanguageAndOpensMain() {
        val main = logIn()
        val prefs = context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE)
        assertEquals("admin", prefs.getString("cre_email", ""))
        assertTrue(prefs.getBoolean("login", false))
        for (lang in context.resources.getStringArray(R.array.lang_code)) {
            // The menu is cached under a key built from the company, the login, a number and the
            // language code, once for each entry of lang_code, and every one must hold menu_base.
            assertTrue(lang, prefs.getString("acme-admin-3-${lang}_menu", "")!!.contains("menu_base"))
        }
        assertEquals("Acme Ltd", main.findViewById<android.widget.TextView>(R.id.lblCompany).text.toString())

        // With the login flag now set, a second Login start must hand off to MainActivity and
        // finish itself.
        val again = start(Login::class.java)
        assertEquals(MainActivity::class.java.name, nextStarted(again).component!!.className)
        assertTrue(again.isFinishing)
    }

    @Test
    @Config(qualifiers = "zh-rTW")
    fun firstStartShowsTheDevicesLanguage() {
        // Under the zh-rTW qualifier, the first start already uses that locale's login label.
        assertEquals("登入", start(Login::class.java).findViewById<Button>(R.id.btnLogin).text.toString())
    }

    @Test
    fun touchWithNothingFocusedKeepsTheScreen() {
        for (screen in listOf(start(Login::class.java), start(GlorySkyLogin::class.java))) {
            // Clearing focus first makes sure the touch arrives with nothing focused; the screen
            // must not close on it.
            screen.currentFocus?.clearFocus()
            assertNull(screen.currentFocus)
            screen.window.decorView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
            assertFalse(screen.isFinishing)
        }
    }

    @Test
    fun imeDoneWithWrongPasswordShowsLoginFail() {
        val screen = start(Login::class.java)
        type(screen, R.id.editTextComp, "acme")
        type(screen, R.id.editTextUser, "admin")
        type(screen, R.id.editTextPassword, "wrong-password")
        // The keyboard's done action on the password field submits the form, just as the login
        // button does.
        screen.findViewById<EditText>(R.id.editTextPassword).onEditorAction(EditorInfo.IME_ACTION_DONE)
        waitFor("login_fail") { toast() == context.getString(R.string.login_fail) }
        assertNull(shadowOf(screen).nextStartedActivity)
    }

    @Test
    fun emptyFieldOrShortPasswordSendsNothing() {
        val screen = start(Login::class.java)
        type(screen, R.id.editTextUser, "admin")
        type(screen, R.id.editTextPassword, "secret1")
        click(screen, R.id.btnLogin)
        // The company field is checked first; its label and the required message are joined by a
        // space.
        assertEquals(context.getString(R.string.filter_client_company) + " " + context.getString(R.string.error_field_required), toast())

        type(screen, R.id.editTextComp, "acme")
        // A five-character password is refused before any request is made.
        type(screen, R.id.editTextPassword, "12345")
        click(screen, R.id.btnLogin)
        assertEquals(context.getString(R.string.error_invalid_password), toast())
        // The sleep and idle give any stray request time to arrive before the log is checked for
        // emptiness.
        Thread.sleep(200)
        TestUtil.idle()
        assertTrue(RecordServer.requests.isEmpty())
    }

    @Test
    fun forgotPasswordEnablesNextWithBothFieldsAndShowsTheAnswer() {
        val screen = start(Login::class.java)
        // Both passes run on the same screen: a known login gets the success toast and an unknown
        // one gets the fail toast.
        for ((user, answer) in listOf("admin" to R.string.request_password_success, "nobody" to R.string.request_password_fail)) {
            click(screen, R.id.btnForget)
            val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
            val next = dialog.getActionButton(DialogAction.POSITIVE)
            dialog.customView!!.findViewById<EditText>(R.id.company).setText("acme")
            // Next stays disabled while only the company field is filled.
            assertFalse(next.isEnabled)
            dialog.customView!!.findViewById<EditText>(R.id.admin).setText(user)
            assertTrue(next.isEnabled)
            click(next)
            waitFor("forget password answer") { toast() == context.getString(answer) }
        }
    }

    @Test
    fun gloryskySignsInCreatingTheAccountAndLogsInToTheServer() {
        val screen = start(GlorySkyLogin::class.java)
        type(screen, R.id.editTextUser, "gina")
        type(screen, R.id.editTextPassword, "secret3")
        click(screen, R.id.btnLogin)
        val main = start(MainActivity::class.java, nextStarted(screen))
        assertEquals("Glorysky", main.findViewById<android.widget.TextView>(R.id.lblCompany).text.toString())
        // No company is typed on this screen, so the company_id in the Login request is the one
        // that the screen sets itself.
        assertEquals("glorysky", RecordServer.requests.first { it.first == "Login" }.second["company_id"])
    }
}
