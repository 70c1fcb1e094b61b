/*
 * Checks the settings panel on the main screen: the version label, the language spinner that
 * restarts the screen and reloads the menu in that language, the change-password dialog, and
 * logout. changePassword opens the panel and the dialog, fills all three fields and returns the
 * positive button without pressing it, so each test can check whether it is enabled and press it
 * itself.
 */
package elvovik.manage.pms2

import android.content.Context
import android.content.Intent
import android.support.v7.widget.RecyclerView
import android.view.View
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
        // Spinner entry 2 gives tw, so the restarted screen's button text changes and the next
        // Menu request carries language tw.
        select(main.findViewById(R.id.spinner2), 2)
        val again = start(MainActivity::class.java, nextStarted(main))
        assertEquals("設定", again.findViewById<Button>(R.id.btnSetting).text.toString())
        waitFor("menu in tw") { RecordServer.requests.last { it.first == "Menu" }.second["language"] == "tw" }
    }

    @Test
    fun changePasswordNeedsMatchingFieldsAndChangesItOnTheServer() {
        val main = logIn()
        // Mismatched new and confirm fields keep the button disabled.
        assertFalse(changePassword(main, "secret1", "newpass1", "newpass2").isEnabled)

        // A wrong current password still enables the button; only the server rejects it.
        val next = changePassword(main, "wrong-one", "newpass1", "newpass1")
        assertTrue(next.isEnabled)
        click(next)
        waitFor("change_password_fail") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.change_password_fail) }

        click(changePassword(main, "secret1", "newpass1", "newpass1"))
        waitFor("change_password_success") { ShadowToast.getTextOfLatestToast() == context.getString(R.string.change_password_success) }
        // The server now stores the new password, and a fresh login must succeed with it.
        assertEquals("newpass1", RecordServer.password("acme", "admin"))
        logIn(password = "newpass1")
    }

    @Test
    fun logoutClearsTheFlagAndShowsLoginInAFreshTask() {
        // Both flags must be set on the Login intent, so the old task's screens are cleared.
        val newTask = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val main = logIn()
        openSettings(main)
        click(main, R.id.btnLogout)
        val fromMain = nextStarted(main)
        assertEquals(Login::class.java.name, fromMain.component!!.className)
        assertEquals(newTask, fromMain.flags and newTask)
        // The default is true, so this passes only if the flag was written as false.
        assertFalse(context.getSharedPreferences(context.packageName, Context.MODE_PRIVATE).getBoolean("login", true))

        val again = logIn()
        val menu = again.findViewById<RecyclerView>(R.id.menu_list)
        waitFor("menu rows") { menu.findViewHolderForAdapterPosition(0) != null }
        click(menu.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.placeHolder))
        val subMenu = start(SubMenuPage::class.java, nextStarted(again))
        // Logout from the sub menu must give the same Login intent and flags.
        click(subMenu, R.id.btnSetting)
        click(subMenu, R.id.btnLogout)
        val fromSubMenu = nextStarted(subMenu)
        assertEquals(Login::class.java.name, fromSubMenu.component!!.className)
        assertEquals(newTask, fromSubMenu.flags and newTask)
    }
}
