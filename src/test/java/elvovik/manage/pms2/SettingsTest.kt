package elvovik.manage.pms2

import android.content.Context
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import recordserver.RecordServer

class SettingsTest : ServerTest() {
    private fun openSettings(main: MainActivity) = click(main, R.id.btnSetting)

    private fun changePassword(main: MainActivity, current: String, new: String, confirm: String): android.view.View {
        openSettings(main)
        click(main, R.id.btnChangePassword)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        dialog.customView!!.findViewById<EditText>(R.id.currentPassField).setText(current)
        dialog.customView!!.findViewById<EditText>(R.id.newPassField).setText(new)
        dialog.customView!!.findViewById<EditText>(R.id.confirmField).setText(confirm)
        return dialog.getActionButton(DialogAction.POSITIVE)
    }

    @Test
    fun dialogShowsTheVersionAndTheLanguageRestartsTheScreenInTraditionalChinese() {
        val main = logIn()
        openSettings(main)
        assertEquals("V 1.0 (1)", main.findViewById<TextView>(R.id.version).text.toString())
        select(main.findViewById(R.id.spinner2), 2)
        val again = start(MainActivity::class.java, nextStarted(main))
        assertEquals("設定", again.findViewById<Button>(R.id.btnSetting).text.toString())
        waitFor("menu in tw") { RecordServer.requests.last { it.first == "Menu" }.second["language"] == "tw" }
    }

    @Test
    fun changePasswordNeedsMatchingFieldsAndChangesItOnTheServer() {
        val main = logIn()
        assertFalse(changePassword(main, "secret1", "newpass1", "newpass2").isEnabled)

        val next = changePassword(main, "wrong-one", "newpass1", "newpass1")
        assertTrue(next.isEnabled)
        click(next)
        waitFor("change_password_fail") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.change_password_fail) }

        click(changePassword(main, "secret1", "newpass1", "newpass1"))
        waitFor("change_password_success") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.change_password_success) }
        assertEquals("newpass1", RecordServer.password("acme", "admin"))
        logIn(password = "newpass1")
    }

    @Test
    fun logoutClearsTheFlagAndShowsLogin() {
        val main = logIn()
        openSettings(main)
        click(main, R.id.btnLogout)
        assertEquals(Login::class.java.name, nextStarted(main).component!!.className)
        assertFalse(context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getBoolean("login", true))
    }
}
