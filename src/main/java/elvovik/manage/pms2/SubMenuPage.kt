/*
 * Shows the submenu entries of the menu the user picked earlier, and sends a tap on one entry to
 * the SubPageList screen. onResume rebuilds the menu cache keys from company, email, update
 * version and language, and reloads the menu from cache. It then reads the selected menu from the
 * shared User object and fills the header and the RecyclerView, or closes with result 200 when no
 * menu is selected. goSubPage writes the chosen submenu and its sorted page structure back onto
 * User before starting SubPageList. The settings dialog leads either to logout or to a
 * change-password dialog whose OK button posts JSON to the server.
 */
package elvovik.manage.pms2

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.MDTintHelper
import com.afollestad.materialdialogs.internal.ThemeSingleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.lmntrx.livin.library.droidawesome.DroidAwesomeImageView
import com.orhanobut.dialogplus.OnClickListener

import me.grantland.widget.AutofitTextView

import org.json.JSONObject

import elvovik.manage.pms2.adapter.SubMenuAdapter
import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.LocaleHelper
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.customview.SettingDialog
import elvovik.manage.pms2.model.MenuBase
import elvovik.manage.pms2.model.SubMenuBase

class SubMenuPage : BaseActivity() {

    private var adapter: SubMenuAdapter? = null
    /**
     * Shared User instance: this screen reads the selected menu and cache keys from it and writes
     * the submenu selection back to it.
     */
    private val user = User.instance
    /**
     * Set in each onResume from user.selectMenuBase; a null value makes the screen finish before
     * any view is filled.
     */
    var selectedMenu: MenuBase? = null
    var selectedMenuID: String = ""
    var testing: Boolean = false

    /**
     * Submenu entries of selectedMenu, in the same order as the adapter rows, so a clicked adapter
     * position indexes straight into this list.
     */
    var list : List<SubMenuBase> = emptyList()

    /**
     * These three fields are reassigned every time openChangePasswordDialog builds a dialog. The
     * text watchers and the OK callback read them, so they always refer to the most recently built
     * dialog.
     */
    var currentPassField: EditText? = null
    var newPassField: EditText? = null
    var confirmField: EditText? = null

    /**
     * Passed to SettingDialog; it dispatches on the clicked view id and dismisses the dialog after
     * any click, even for ids it does not match.
     */
    var clickListener: OnClickListener = OnClickListener { dialog, v ->
        when (v.id) {
            R.id.btnLogout -> {
                logout()
            }

            R.id.btnChangePassword -> {
                openChangePasswordDialog()
            }
        }

        dialog!!.dismiss()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        println("SUBMEnuPage")
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_sub_menu_page)

        // With no company id the screen closes at once with result 200; onResume separately checks
        // for a missing selected menu.
        if (user!!.compId == "") {

            setResult(200)
            finish()
        }

    }

    /**
     * Shows the spinner, finishes this screen and opens MainActivity with no transition animation
     * instead of just popping the back stack.
     */
    override fun onBackPressed() {
        val progressBar = findViewById<View>(R.id.pbProcessingX) as ProgressBar
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true

        progressBar.animate()

        val upIntent = Intent(applicationContext, MainActivity::class.java)

        upIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
        finish()
        startActivity(upIntent)
        super.onBackPressed()
    }

    /**
     * The OK button is enabled only when all three trimmed fields are non-empty and new equals
     * confirm. Each watcher applies the same rule but takes its own field's text from s, the text
     * after the change. Example: current "abc", new "x1", confirm "x1 " trims to "x1", so OK is
     * enabled.
     */
    fun openChangePasswordDialog() {
        val context = this
        val dialog = MaterialDialog.Builder(context)
                .title(R.string.change_password)
                .customView(R.layout.dialog_changepassword, true)
                .positiveText(R.string.next)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog, which ->
                    val currentPass = currentPassField!!.text.toString().trim { it <= ' ' }
                    // The confirmation value is sent as the new password; the enabling rule
                    // guarantees it matches the trimmed new-password field.
                    val confirmPass = confirmField!!.text.toString().trim { it <= ' ' }
                    changePassword(currentPass, confirmPass)
                }
                .build()
        val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
        // This view is read only for its typeface, so that the three password fields share it.
        val editText = dialog.customView!!.findViewById<View>(R.id.editText) as EditText
        currentPassField = dialog.customView!!.findViewById<View>(R.id.currentPassField) as EditText
        currentPassField!!.setTypeface(editText.typeface)
        currentPassField!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val currentPass = s.toString().trim { it <= ' ' }
                val newPass = newPassField!!.text!!.toString().trim { it <= ' ' }
                val confirmPass = confirmField!!.text!!.toString().trim { it <= ' ' }
                positiveAction.isEnabled = !currentPass.isEmpty() && !newPass.isEmpty() && !confirmPass.isEmpty() && newPass == confirmPass
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        newPassField = dialog.customView!!.findViewById<View>(R.id.newPassField) as EditText
        newPassField!!.setTypeface(editText.typeface)
        newPassField!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val currentPass = currentPassField!!.text!!.toString().trim { it <= ' ' }
                val newPass = s.toString().trim { it <= ' ' }
                val confirmPass = confirmField!!.text!!.toString().trim { it <= ' ' }
                positiveAction.isEnabled = !currentPass.isEmpty() && !newPass.isEmpty() && !confirmPass.isEmpty() && newPass == confirmPass
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        confirmField = dialog.customView!!.findViewById<View>(R.id.confirmField) as EditText
        confirmField!!.setTypeface(editText.typeface)
        confirmField!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                val currentPass = currentPassField!!.text!!.toString().trim { it <= ' ' }
                val newPass = newPassField!!.text!!.toString().trim { it <= ' ' }
                val confirmPass = s.toString().trim { it <= ' ' }
                positiveAction.isEnabled = !currentPass.isEmpty() && !newPass.isEmpty() && !confirmPass.isEmpty() && newPass == confirmPass
            }

            override fun afterTextChanged(s: Editable) {
            }
        })
        // Checking the box switches all three fields to plain text, and unchecking masks them
        // again. Both inputType and transformationMethod are set, so the visible text follows the
        // checkbox state.
        val checkBox = dialog.customView!!.findViewById<View>(R.id.showPassword) as CheckBox
        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
            println("chg checked : " + isChecked.toString())
            currentPassField!!.inputType = if (isChecked) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            currentPassField!!.transformationMethod = if (isChecked) null else PasswordTransformationMethod.getInstance()
            newPassField!!.inputType = if (isChecked) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            newPassField!!.transformationMethod = if (isChecked) null else PasswordTransformationMethod.getInstance()
            confirmField!!.inputType = if (isChecked) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            confirmField!!.transformationMethod = if (isChecked) null else PasswordTransformationMethod.getInstance()

        }
        // A theme widget color of 0 falls back to colorPrimaryDark for all three field tints.
        val widgetColor = ThemeSingleton.get().widgetColor
        MDTintHelper.setTint(currentPassField!!, if (widgetColor != 0) widgetColor else ContextCompat.getColor(context, R.color.colorPrimaryDark))
        MDTintHelper.setTint(newPassField!!, if (widgetColor != 0) widgetColor else ContextCompat.getColor(context, R.color.colorPrimaryDark))
        MDTintHelper.setTint(confirmField!!, if (widgetColor != 0) widgetColor else ContextCompat.getColor(context, R.color.colorPrimaryDark))
        // Starts disabled because the fields are empty and the watchers only run once the text
        // changes.
        positiveAction.isEnabled = false
        dialog.show()
    }

    /**
     * Takes the text between the first two single quotes, keeps its second space-separated word
     * and turns hyphens into underscores. Example: "<i class='fa fa-home'>" gives "fa fa-home",
     * then "fa-home", then "fa_home". Input without a quote, or with only one word inside the
     * quotes, makes the indexing throw.
     */
    fun getAwesoneIcon(menuIcon: String): String {
        val back = menuIcon.split("'")

        val back2 = back[1].split(" ")
        val backTar = back2[1].replace("-", "_")

        Log.d("icon ", backTar)
        return this.getStringResourceByName(backTar)
    }

    /**
     * Clears the stored login flag under the user's loginKey, shows the logout toast and restarts
     * at Login.
     */
    override fun handleLogoutSuccess() {
        super.handleLogoutSuccess()
        println("success submenupage")
        Toast.makeText(this, R.string.logout, Toast.LENGTH_SHORT).apply { show() }.show()

        val pref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        pref.edit().putBoolean(user!!.loginKey, false).commit()
        pref.edit().putBoolean(user!!.loginKey, false).apply()

        // CLEAR_TASK together with NEW_TASK empties the task, so Back from Login cannot return to
        // this screen.
        val i = Intent(this, Login::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)


        startActivity(i)
        finish()
    }

    /**
     * A failed logout ends exactly like a successful one: the login flag is cleared and Login is
     * opened.
     */
    override fun handleLogoutFailed() {
        println("failed submenupage")
        super.handleLogoutFailed()
        Toast.makeText(this, R.string.logout, Toast.LENGTH_SHORT).apply { show() }.show()

        val pref = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        pref.edit().putBoolean(user!!.loginKey, false).commit()
        pref.edit().putBoolean(user!!.loginKey, false).apply()

        val i = Intent(this, Login::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)


        startActivity(i)
        finish()
    }

    /**
     * getIdentifier returns 0 when no resource matches.
     */
    private fun getStringResourceByName(aString: String): String {
        val packageName = this.packageName
        var resId = resources.getIdentifier(aString, "string", packageName)
        // an empty or unknown icon name falls back to the list icon
        if (aString == "fa_" || resId == 0) {
            resId = resources.getIdentifier("fa_list", "string", packageName)
        }
        return getString(resId)
    }

    /**
     * The spinner is tinted with colorPrimary and shown while the menu loads, then hidden at the
     * end of this method.
     */
    override fun onResume() {
        super.onResume()
        println("on resume")
        val progressBar = findViewById<View>(R.id.pbProcessingX) as ProgressBar
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressBar.animate()

        progressBar.indeterminateDrawable.setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), PorterDuff.Mode.SRC_IN)

        val setting = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        setting.getString("app_language", "tw")

        println("language 1:" + LocaleHelper.getLanguage(this))
        println("language 2:" + LocaleHelper.getLang(this))

        user.menuVersionKey = user.compId + "-" + user.email
        user.menuVersionKey = user.menuVersionKey!! + "-" + user.update_version + "-" + LocaleHelper.getLang(this)
        user.menuCacheKey = user.menuVersionKey!! + "_menu"

        println("subMenu menu cache key:" + user.menuCacheKey)
        user.getMenuFromCache(this)
        selectedMenu = user.selectMenuBase
        // The early return matters: every later step dereferences selectedMenu with !!.
        if (selectedMenu == null) {
            setResult(200)
            finish()
            return
        }
        println("selectedMenu :" + selectedMenu)


        selectedMenuID = selectedMenu!!.root_id
        testing = user.testing

        val companyNameDisplay = user.companyName
        val companyLabel = findViewById<View>(R.id.lblCompany) as AutofitTextView
        // An empty company name falls back to the default company_name string.
        companyLabel.text = if (companyNameDisplay.length > 0) companyNameDisplay else getString(R.string.company_name)


        val imageView = findViewById<View>(R.id.imageView) as DroidAwesomeImageView
        // The icon is resolved from the menu's HTML-like icon string through getAwesoneIcon and
        // the string resources.
        imageView.setIcon(getAwesoneIcon(selectedMenu!!.menu_icon))

        val menuNameView = findViewById<View>(R.id.menu_name) as TextView
        menuNameView.text = selectedMenu!!.menu_description


        val menuCountView = findViewById<View>(R.id.menu_count) as TextView
        menuCountView.text = selectedMenu!!.submenu?.size.toString()


        val settingButton = findViewById<View>(R.id.btnSetting) as Button
        settingButton.setOnClickListener {
            println("hihi =" + resources.getString(R.string.cancel))
            val dialog = SettingDialog.getDialog(this@SubMenuPage, clickListener, R.layout.dialog_settings)

            dialog.show()
        }

        // Assumes the selected menu has a non-null submenu list; the same list is also stored on
        // user.submenuBaseList.
        list = selectedMenu!!.submenu!!
        user.submenuBaseList = list

        // An empty submenu list hides the RecyclerView altogether.
        if (list.size > 0) {
            val mRecyclerView = findViewById<View>(R.id.submenu_list) as RecyclerView
            mRecyclerView.visibility = View.VISIBLE
        } else {
            val mRecyclerView = findViewById<View>(R.id.submenu_list) as RecyclerView
            mRecyclerView.visibility = View.GONE
        }
        // A new adapter is built on every resume, so returning to this screen shows the list read
        // from the current cache.
        adapter = SubMenuAdapter (this, list!!)

        adapter!!.notifyDataSetChanged()

        adapter!!.setOnItemClickListener(onItemClickListener)
        val recyclerView = findViewById<View>(R.id.submenu_list) as RecyclerView
        recyclerView.adapter = adapter

        val mLayoutManager = LinearLayoutManager(this)
        recyclerView.layoutManager = mLayoutManager



        progressBar.visibility = View.GONE
    }

    /**
     * Routes each row tap to goSubPage with the adapter position, which matches the index in list.
     */
    private val onItemClickListener: SubMenuAdapter.OnItemClickListener = object : SubMenuAdapter.OnItemClickListener {

        override fun onItemClick(view: View, position: Int) {
            Log.d("click tag", "" + position)
            goSubPage(position)
        }
    }

    fun goSubPage(subMenuposition: Int) {
        val progressBar = findViewById<View>(R.id.pbProcessingX) as ProgressBar
        progressBar.visibility = View.VISIBLE
        progressBar.isIndeterminate = true
        progressBar.animate()

        val sub_menu = list!!.get(subMenuposition)

        user.selectSubMenuBase = sub_menu
        user.masterpageID = sub_menu.sub_menu_id

        // Keeps the structList entries whose page_id equals the submenu id and sorts them by seq
        // as integers, so seq "2", "10", "1" sort to 1, 2, 10. A non-numeric seq makes toInt
        // throw. When nothing matches, the earlier selectedListStructure stays as it was.
        val result = user.structList!!.filter { l -> l.page_id == sub_menu.sub_menu_id }.sortedBy { l -> l.seq.toInt() }
        if (result.isNotEmpty()) {
            user.selectedListStructure = ArrayList(result)
        }

        val upIntent = Intent(applicationContext, SubPageList::class.java)

        upIntent.putExtra("fromSubMenu", "Y")
        // This screen finishes before SubPageList starts, so it is not left on the back stack.
        finish()
        startActivity(upIntent)
    }

    /**
     * Posts company id, login name and both passwords as JSON to the api base string plus the
     * change-password path. A success response with change_status "S" shows the success toast; any
     * other change_status shows the failure toast; a response without change_status shows nothing.
     */
    fun changePassword(currentPassword: String, newPassword: String) {
        val json = JSONObject()
        json.put("company_id", user.compId)
        json.put("login_name", user.email)
        json.put("current_password", currentPassword)
        json.put("new_password", newPassword)

        val api = (this@SubMenuPage.resources.getString(R.string.api)
                + this@SubMenuPage.resources.getString(R.string.call_change_password))

        val jsonContent: String = json.toString()

        Fuel.post(api)
                .body(jsonContent)
                .responseJson { request, _, result ->
                    Log.d("api request", request.url.toString())
                    Log.d("api url", api)
                    Log.d("api success", result.toString())
                    when (result) {
                        is Result.Failure -> {
                            val ex = result.error
                            Log.e("api error", ex.toString())
                            Log.e("api error", ex.localizedMessage)

                            // Only status codes 500, 503 and 511 show the server-unreachable
                            // toast; other failures are only logged.
                            if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                                Toast.makeText(this, R.string.server_unreach, Toast.LENGTH_SHORT).apply { show() }.show()
                            }
                        }
                        is Result.Success -> {
                            val data = result.get()
                            Log.d("api success", data.toString())
                            if (data.obj().has("change_status") ) {
                                val change_status = data.obj().get("change_status").toString()
                                Log.d("api success", data.obj().toString())
                                if (change_status == "S") {
                                    Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_SHORT).apply { show() }.show()
                                } else {
                                    Toast.makeText(this, R.string.change_password_fail, Toast.LENGTH_SHORT).apply { show() }.show()
                                }
                            }
                        }
                    }
                }
    }
}
