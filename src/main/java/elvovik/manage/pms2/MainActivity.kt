/*
 * Runs the main screen shown after login: it posts the company, login name and language to the
 * menu endpoint, decodes the reply, stores it in shared preferences and parses each section into
 * the shared User singleton, then fills the menu and dashboard lists. onResume builds the cache
 * key and starts the fetch, and a failed fetch repeats while the retry counter lasts before the
 * screen closes. Tapping a menu row stores the chosen MenuBase on User and hands over to
 * SubMenuPage. The settings dialog offers logout and a change-password dialog that posts to the
 * server and, on success, also updates the Firebase password.
 */
package elvovik.manage.pms2

import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.Log
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.MDTintHelper
import com.afollestad.materialdialogs.internal.ThemeSingleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.github.salomonbrys.kotson.fromJson
import com.google.firebase.auth.FirebaseAuth
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.orhanobut.dialogplus.OnClickListener
import com.squareup.picasso.Picasso

import java.lang.reflect.Type

import kotlinx.android.synthetic.main.activity_main.*

import org.json.JSONArray
import org.json.JSONObject

import elvovik.manage.pms2.adapter.ChartAdapter
import elvovik.manage.pms2.adapter.MenuAdapter
import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.LocaleHelper
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.chart.model.DashboardProperty
import elvovik.manage.pms2.customview.SettingDialog
import elvovik.manage.pms2.model.ComponentOption
import elvovik.manage.pms2.model.ComponentOptionList
import elvovik.manage.pms2.model.ComponentOptionMap
import elvovik.manage.pms2.model.EditChildStructure
import elvovik.manage.pms2.model.EditMasterStructure
import elvovik.manage.pms2.model.EditStructure
import elvovik.manage.pms2.model.ListStructure
import elvovik.manage.pms2.model.MenuBase
import elvovik.manage.pms2.model.MenuProperty
import elvovik.manage.pms2.model.PageButtonProperty
import elvovik.manage.pms2.model.PageProperty
import elvovik.manage.pms2.model.ReadOnlyProperty
import elvovik.manage.pms2.model.SearchStructure
import elvovik.manage.pms2.model.SubCompany
import elvovik.manage.pms2.model.UserPreference
import elvovik.manage.pms2.utils.AppUtil

class MainActivity : BaseActivity() {
    /**
     * Shared singleton that carries the session and receives every parsed menu section, so other
     * screens such as SubMenuPage can read them after this activity finishes.
     */
    private val user: User = User.instance
    private lateinit var adapter: MenuAdapter
    private lateinit var dashboardAdapter: ChartAdapter
    /**
     * Handles clicks inside the settings dialog built in onResume; whatever view was clicked, the
     * dialog is dismissed afterwards.
     */
    private var clickListener = OnClickListener { plus, view ->
        when (view.id) {
            R.id.btnLogout -> {
                // Logout is asynchronous: the base class reports the outcome through
                // handleLogoutSuccess or handleLogoutFailed below.
                Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).apply { show() }.show()
                logout()
            }
            R.id.btnChangePassword -> openChangePasswordDialog()
        }
        plus.dismiss()
    }
    /**
     * Set by openChangePasswordDialog when the dialog is built and read by the text watchers and
     * the positive callback, so they hold views from the most recently opened dialog.
     */
    var currentPassField: EditText? = null
    var newPassField: EditText? = null
    var confirmField: EditText? = null
    /**
     * Row source for the menu adapter; onItemClickListener indexes into it by adapter position, so
     * it must be the same list the adapter was built with.
     */
    var menulist: List<MenuBase> = emptyList()
    /**
     * Failed menu requests left before the screen gives up; onResume resets it to 3 and getMenu
     * counts it down.
     */
    private var retry = 3
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        // An empty icon string hides the logo entirely; otherwise the view is shown and Picasso
        // loads the image from that string.
        if (user.companyIcon.isEmpty()) {
            imgCompany.visibility = View.GONE
        } else {
            imgCompany.visibility = View.VISIBLE
            // For this one company id the logo view stays visible, but no image is loaded into it.
            if (user.compId != "glorysky") {
                Picasso.with(this).load(user.companyIcon).into(imgCompany)
            }
        }
        // Starts with both lists empty and hidden so nothing appears before the menu reply has
        // been parsed.
        initialiseList()
    }

    override fun onResume() {
        super.onResume()
        println("resume")
        println(LocaleHelper.SELECTED_LANGUAGE)
        println(this@MainActivity.resources.configuration.locale)
        println(LocaleHelper.getLanguage(this))
        // Tints the spinner with the primary colour; it stays visible while the menu request is
        // set up and is hidden again at the end of this method, and setMenuList hides it once a
        // menu arrives.
        pbProcessing.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimary),
                PorterDuff.Mode.SRC_IN)

        pbProcessing.visibility = View.VISIBLE
        pbProcessing.isIndeterminate = true
        pbProcessing.animate()
        println(this@MainActivity.resources.getString(R.string.cancel))
        println(this@MainActivity.resources.configuration.locale)
        getSharedPreferences(packageName, Context.MODE_PRIVATE).getString("app_language", "tw")
        // The cache key changes whenever company, login, update version or language changes, so a
        // stale menu is never read under a new setting. Example: compId C, email E, update_version
        // 7 and language L give "C-E-7-L", and the cache key becomes "C-E-7-L_menu".
        user.menuVersionKey = "${user.compId}-${user.email}-${user.update_version}-${LocaleHelper.getLang(this)}"
        user.menuCacheKey = "${user.menuVersionKey}_menu"
        println("user main menu menu cache key ${user.menuCacheKey}")
        // Runs on every resume, so returning to this screen always refreshes the menu from the
        // server.
        getMenuFromCache()

        btnSetting.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                println("hihi =" + this@MainActivity.resources.getString(R.string.cancel))
                println(this@MainActivity.resources.configuration.locale)
                // The dialog routes its button clicks to clickListener, which handles logout and
                // opening the change-password dialog.
                val dialog = SettingDialog
                        .getDialog(this@MainActivity, clickListener, R.layout.dialog_settings)
                dialog.show()
            }
        })
        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)

        // Tapping the logo forces a full reload: the lists are cleared, the cached menu under the
        // current key is blanked, and a new request is made.
        imgCompany.setOnClickListener(object : View.OnClickListener {
            override fun onClick(p0: View?) {
                initialiseList()
                prefs.edit().putString(user.menuCacheKey, "").apply()
                getMenu()
            }
        })
        val companyName = user.companyName
        lblCompany.text = if (companyName.isNotEmpty()) companyName else getString(R.string.company_name)
        // Each resume gets a fresh budget of failed requests for getMenu.
        retry = 3
        pbProcessing.visibility = View.GONE
    }

    fun openChangePasswordDialog() {
        // The positive button sends the current password together with the confirmation field;
        // since the button is only enabled when new and confirmation match, the confirmation
        // equals the new password.
        val dialog = MaterialDialog.Builder(this)
                .title(R.string.change_password)
                .customView(R.layout.dialog_changepassword, true)
                .positiveText(R.string.next)
                .negativeText(R.string.btn_cancel)
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    changePassword(currentPassField!!.text.toString().trim(), confirmField!!.text.toString().trim())
                }).build()

        // Kept so the text watchers can enable or disable the button as the user types.
        val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
        // A helper field in the custom layout whose typeface is copied onto the three password
        // fields, giving them a uniform font despite their password input type.
        val et = dialog.customView!!.findViewById(R.id.editText) as EditText
        currentPassField = dialog.customView!!.findViewById(R.id.currentPassField) as EditText
        currentPassField!!.setTypeface(et.typeface)
        // The watchers refer to fields assigned further down, which is fine because they only fire
        // on typing, after all three fields are set and the dialog is shown.
        currentPassField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Enables the button only when all three fields are non-blank and new equals
                // confirmation; trim with it <= ' ' strips spaces and control characters from both
                // ends. Example: current "a", new "xy", confirm "xy " gives enabled; confirm "xz"
                // gives disabled.
                positiveAction.isEnabled = !(s.toString().trim { it <= ' ' }.isEmpty()
                        || newPassField!!.text.toString().trim { it <= ' ' }.isEmpty()
                        || confirmField!!.text.toString().trim { it <= ' ' }.isEmpty()
                        || newPassField!!.text.toString().trim { it <= ' ' } != confirmField!!.text.toString().trim { it <= ' ' })
            }
        })
        newPassField = dialog.customView!!.findViewById(R.id.newPassField) as EditText
        newPassField!!.setTypeface(et.typeface)
        newPassField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Same rule as above, with s being this field's own text, so the check sees the
                // character just typed even before the view is reread.
                positiveAction.isEnabled = !(s.toString().trim { it <= ' ' }.isEmpty()
                        || currentPassField!!.text.toString().trim { it <= ' ' }.isEmpty()
                        || confirmField!!.text.toString().trim { it <= ' ' }.isEmpty()
                        || confirmField!!.text.toString().trim { it <= ' ' } != s.toString().trim { it <= ' ' })
            }
        })

        confirmField = dialog.customView!!.findViewById(R.id.confirmField) as EditText
        confirmField!!.setTypeface(et.typeface)
        confirmField!!.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
                // Same rule again from the confirmation field's side; any of the three watchers
                // can therefore switch the button on or off.
                positiveAction.isEnabled = !(s.toString().trim { it <= ' ' }.isEmpty()
                        || currentPassField!!.text.toString().trim { it <= ' ' }.isEmpty()
                        || newPassField!!.text.toString().trim { it <= ' ' }.isEmpty()
                        || newPassField!!.text.toString().trim { it <= ' ' } != s.toString().trim { it <= ' ' })
            }
        })

        val checkBox = dialog.customView!!.findViewById(R.id.showPassword) as CheckBox

        checkBox.setOnCheckedChangeListener { button, isChecked ->
            System.out.println("chg checked : $isChecked")
            // Unchecked restores password masking on all three fields; checked switches them to
            // plain text with no transformation so the typed characters show.
            if (!isChecked) {
                currentPassField!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                currentPassField!!.transformationMethod = PasswordTransformationMethod.getInstance()
                newPassField!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                newPassField!!.transformationMethod = PasswordTransformationMethod.getInstance()
                confirmField!!.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
                confirmField!!.transformationMethod = PasswordTransformationMethod.getInstance()
            } else {
                currentPassField!!.setInputType(InputType.TYPE_CLASS_TEXT)
                currentPassField!!.setTransformationMethod(null)
                newPassField!!.setInputType(InputType.TYPE_CLASS_TEXT)
                newPassField!!.setTransformationMethod(null)
                confirmField!!.setInputType(InputType.TYPE_CLASS_TEXT)
                confirmField!!.setTransformationMethod(null)
            }
        }
        // A widget colour of 0 means the theme singleton has none set, so the fields fall back to
        // colorPrimaryDark for their tint.
        val widgetColor = ThemeSingleton.get().widgetColor
        MDTintHelper.setTint(currentPassField!!,
                if (widgetColor == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else widgetColor)
        MDTintHelper.setTint(newPassField!!,
                if (widgetColor == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else widgetColor)
        MDTintHelper.setTint(confirmField!!,
                if (widgetColor == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else widgetColor)

        // Starts disabled because all three fields are empty when the dialog opens.
        positiveAction.isEnabled = false
        dialog.show()
    }

    /**
     * Opens the sub menu for the tapped row: its root_id becomes both menuID and subMenuID on
     * User, and the row itself is kept as menuBase for the next screen to read.
     */
    private val onItemClickListener = object : MenuAdapter.OnItemClickListener {
        override fun onItemClick(view: View, position: Int) {
            val menuBase = menulist.get(position)
            user.menuID = menuBase.root_id
            user.menuBase = menuBase
            user.subMenuID = menuBase.root_id
            pbProcessing.visibility = View.VISIBLE
            pbProcessing.isIndeterminate = true
            pbProcessing.animate()
            val subMenuPage = Intent(applicationContext, SubMenuPage::class.java)
            subMenuPage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION)
            // This activity is finished before SubMenuPage starts, so it is not kept on the back
            // stack; the no-animation flag plus overridePendingTransition make the custom slide
            // the only transition shown.
            finish()
            startActivity(subMenuPage)
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.fade_out)
        }

    }

    /**
     * Resets both lists to a hidden, empty state; the menu adapter gets a fresh empty list, and
     * the dashboard adapter is rebuilt from whatever dashboardList User currently holds.
     */
    private fun initialiseList() {
        menulist = emptyList()
        adapter = MenuAdapter(this, menulist)
        menu_list.adapter = adapter
        menu_list.layoutManager = LinearLayoutManager(this)
        adapter.notifyDataSetChanged()
        menu_list.visibility = View.GONE

        dashboardAdapter = ChartAdapter(this, user.dashboardList)
        dashboard_list.adapter = dashboardAdapter
        dashboard_list.layoutManager = LinearLayoutManager(this)
        dashboardAdapter.notifyDataSetChanged()
        dashboard_list.visibility = View.GONE
    }

    /**
     * Reads the menu entry stored under the current cache key and then requests the menu from the
     * server.
     */
    private fun getMenuFromCache() {
        println("getmenufromcache")
        getSharedPreferences(packageName, Context.MODE_PRIVATE).getString(user.menuCacheKey, "")
        getMenu()
    }

    /**
     * Called only after the server reports a successful change, so the Firebase account and the
     * server credentials stay in step. A signed-in Firebase user is required, since currentUser is
     * dereferenced with !!. Only success is logged.
     */
    private fun changeFirebasePasswordAuth(newPassword: String) {
        val user = FirebaseAuth.getInstance().currentUser
        user!!.updatePassword(newPassword)
                .addOnCompleteListener { task ->
                    if (task.isSuccessful) {
                        Log.d("Firebase ", "User password updated.")
                    }
                }
    }

    private fun changePassword(currentPassword: String, newPassword: String) {
        // The request body carries company, login, the current password and the new password as a
        // single JSON object.
        val json = org.json.JSONObject()
        json.put("company_id", user.compId)
        json.put("login_name", user.email)
        json.put("current_password", currentPassword)
        json.put("new_password", newPassword)

        val api = resources.getString(R.string.api) + resources.getString(R.string.call_change_password)
        Fuel.post(api)
                .body(json.toString())
                .responseJson { request, response, result ->
                    when (result) {
                        is Result.Success -> {

                            // A reply without change_status produces no message; "S" counts as
                            // success and any other value shows the failure toast.
                            if (result.value.obj().has("change_status")) {
                                val changeStatus = result.value.obj().get("change_status").toString()
                                Log.d("api success", result.value.obj().toString())
                                if (changeStatus == "S") {
                                    Toast.makeText(this, R.string.change_password_success, Toast.LENGTH_SHORT).apply { show() }.show()
                                    changeFirebasePasswordAuth(newPassword)
                                } else {
                                    Toast.makeText(this, R.string.change_password_fail, Toast.LENGTH_SHORT).apply { show() }.show()
                                }
                            }
                        }
                        is Result.Failure -> {
                            val ex = result.error
                            Log.e("api error", ex.getLocalizedMessage())
                            // HTTP 500, 503 and 511 map to the generic server-unreachable message;
                            // any other failure shows the library's own error text.
                            if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511)
                                Toast.makeText(this, R.string.server_unreach, Toast.LENGTH_SHORT).apply { show() }.show()
                            else
                                Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).apply { show() }.show()
                        }
                    }
                }
    }

    /**
     * Fills User from the decoded menu reply one section at a time; each section is optional and
     * is skipped when its key is missing, leaving the previous value on User untouched.
     */
    private fun setMenuList(jsonresult: JSONObject) {
        val gson: Gson = Gson()
        if (jsonresult.has("menu_base")) {
            val jArray = jsonresult.get("menu_base")
            println("menu base = $jArray")
            menulist = gson.fromJson(jArray.toString())
            // An empty menu_base leaves the list hidden and the spinner as it was; only a
            // non-empty menu gets a new adapter with the click listener attached.
            if (menulist.count() > 0) {
                menu_list.visibility = View.VISIBLE
                adapter = MenuAdapter(this, menulist)
                adapter.notifyDataSetChanged()
                adapter.setOnItemClickListener(onItemClickListener)

                menu_list.adapter = adapter
                menu_list.layoutManager = LinearLayoutManager(this)
                pbProcessing.visibility = View.GONE
            }

        }
        // Expects cmp_sub_company_list to be an object whose sub_company field is an array of
        // one-pair objects, each turned into one SubCompany.
        if (jsonresult.has("cmp_sub_company_list")) {
            val jArray = jsonresult.get("cmp_sub_company_list") as JSONObject
            val sub_company = jArray["sub_company"] as JSONArray

            var obj: SubCompany
            val list: ArrayList<SubCompany> = ArrayList()
            for (i in 0..(sub_company.length() - 1)) {
                val e: JSONObject = sub_company.getJSONObject(i)
                obj = SubCompany()
                val keys = e.keys()
                // The loop overwrites key and value for each pair, so an entry with several pairs
                // keeps only the last one the iterator returns.
                while (keys.hasNext()) {
                    val next = keys.next()
                    obj.key = next
                    obj.value = e.get(next).toString()
                }

                list.add(obj)
            }
            // An "all" choice with an empty value is put at index 0, ahead of the parsed
            // companies. Example: two entries from the server give a list of three.
            list.add(0, SubCompany(getString(R.string.all), ""))
            user.subCompanyList = list

        }
        // list_component is parsed as a two-level map: each top key holds an object whose keys
        // each name an array of one-pair option objects. Example: {"k1":{"k2":[{"A":"x"}]}} gives
        // a map entry k1 holding an option list k2 with a please-select placeholder followed by
        // option A with value x.
        if (jsonresult.has("list_component")) {
            val list_component = jsonresult.get("list_component") as JSONObject
            val map_list: ArrayList<ComponentOptionMap> = ArrayList()
            val keys = list_component.keys()

            while (keys.hasNext()) {
                val next = keys.next()
                var component_option_map = ComponentOptionMap()
                val next_map_list: ArrayList<ComponentOptionList> = ArrayList()
                val get_key = list_component[next].toString()
                val component: JSONObject = JSONObject(get_key)
                val list_keys = component.keys()

                while (list_keys.hasNext()) {
                    val list_next = list_keys.next()
                    val list_get_key = component[list_next].toString()
                    val listComponentOptionSelect: JSONArray = JSONArray(list_get_key)
                    val compOptionList = ComponentOptionList()
                    val componentOptionSelectList: ArrayList<ComponentOption> = ArrayList()
                    // first entry is the "please select" placeholder
                    var x_opt = ComponentOption()
                    x_opt.key = resources.getString(R.string.please_select)
                    x_opt.value = ""
                    componentOptionSelectList.add(x_opt)
                    // Every option list therefore has one more entry than the server array, and
                    // index 0 is the placeholder with an empty value.
                    for (i in 0..(listComponentOptionSelect.length() - 1)) {
                        val e: JSONObject = listComponentOptionSelect.getJSONObject(i)
                        x_opt = ComponentOption()
                        val keysx = e.keys()
                        while (keysx.hasNext()) {
                            val nextx = keysx.next()
                            x_opt.key = nextx
                            x_opt.value = e.get(nextx).toString()
                        }
                        componentOptionSelectList.add(x_opt)
                    }
                    compOptionList.key = list_next
                    compOptionList.values = componentOptionSelectList
                    next_map_list.add(compOptionList)
                }
                component_option_map.values = next_map_list
                component_option_map.key = next

                map_list.add(component_option_map)
            }
            user.listComponentMap = map_list
        }
        // Each edit_structure item is a two-element array: element 0 holds that group's child
        // columns and the first item of element 1 holds the group's master row. Child columns from
        // all groups are merged into one flat list, while master has exactly one row per item.
        if (jsonresult.has("edit_structure")) {
            val jArray = jsonresult.get("edit_structure") as JSONArray
            val obj_child: ArrayList<EditChildStructure> = ArrayList()
            val obj_master: ArrayList<EditMasterStructure> = ArrayList()
            var edit_master_domain: EditMasterStructure
            for (i in 0..(jArray.length() - 1)) {
                val e: JSONArray = jArray.getJSONArray(i)
                val childColumns = e.getJSONArray(0).toString()
                val partColumns = gson.fromJson<ArrayList<EditChildStructure>>(childColumns,
                        object : TypeToken<ArrayList<EditChildStructure>>() {}.type)
                obj_child.addAll(partColumns)
                val groupDetails: JSONArray = e.getJSONArray(1)
                edit_master_domain = gson.fromJson<EditMasterStructure>(groupDetails.get(0).toString(),
                        object : TypeToken<EditMasterStructure>() {}.type)
                obj_master.add(edit_master_domain)
            }
            val editStructure = EditStructure()
            editStructure.master = obj_master
            editStructure.child = obj_child
            user.structEdit = editStructure
        }
        if (jsonresult.has("search_structure")) {
            val jArray = jsonresult.get("search_structure") as JSONArray

            val ListSearchType: Type = object : TypeToken<ArrayList<SearchStructure>>() {}.type

            val partColumns: ArrayList<SearchStructure> = gson.fromJson<ArrayList<SearchStructure>>(jArray.toString(), ListSearchType)
            user.structSearch = partColumns

        }
        if (jsonresult.has("list_structure")) {
            val jArray = jsonresult.get("list_structure") as JSONArray
            val ListHdrType: Type = object : TypeToken<ArrayList<ListStructure>>() {}.type

            // Only columns with isHidden equal to "N" reach User, so any other value, including
            // null, hides the column.
            val partColumns: MutableList<ListStructure> = gson.fromJson<ArrayList<ListStructure>>(jArray.toString(), ListHdrType).toMutableList()
            val visibleColumns: MutableList<ListStructure> =
                    partColumns.filter { it -> it.isHidden == "N" }.toMutableList()

            user.structList = visibleColumns
        }


        if (jsonresult.has("pagebutton_properties")) {
            val jArray = jsonresult.get("pagebutton_properties") as JSONArray
            val PageButtonsType: Type = object : TypeToken<ArrayList<PageButtonProperty>>() {}.type

            val partColumns: MutableList<PageButtonProperty> = gson.fromJson<ArrayList<PageButtonProperty>>(jArray.toString(), PageButtonsType)

            user.pageButtonList = partColumns

        }

        if (jsonresult.has("menu_properties")) {
            val jArray = jsonresult.get("menu_properties") as JSONArray
            val MenuType: Type = object : TypeToken<ArrayList<MenuProperty>>() {}.type

            val partColumns: MutableList<MenuProperty> = gson.fromJson<ArrayList<MenuProperty>>(jArray.toString(), MenuType)

            user.menuList = partColumns

        }

        if (jsonresult.has("page_properties")) {
            val jArray = jsonresult.get("page_properties") as JSONArray
            val PageType: Type = object : TypeToken<ArrayList<PageProperty>>() {}.type

            val partColumns: MutableList<PageProperty> = gson.fromJson<ArrayList<PageProperty>>(jArray.toString(), PageType).toMutableList()

            user.pageList = partColumns

        }
        if (jsonresult.has("user_preferences")) {
            val jObject = jsonresult.get("user_preferences") as JSONObject

            // user_preferences must be a JSON object, not an array; it maps onto one
            // UserPreference.
            val userPreference = Gson().fromJson(jObject.toString(), UserPreference::class.java)
            user.preference = userPreference

        }
        if (jsonresult.has("readonly_properties")) {
            val jArray = jsonresult.get("readonly_properties") as JSONArray
            val ReadOnlyType: Type = object : TypeToken<ArrayList<ReadOnlyProperty>>() {}.type

            val incompleteList: MutableList<ReadOnlyProperty> = gson.fromJson<ArrayList<ReadOnlyProperty>>(jArray.toString(), ReadOnlyType)
            // Keeps only rows whose company_id matches the user's company, compared
            // case-insensitively; both ids are dereferenced with !!, so a null on either side
            // throws.
            val partialList: MutableList<ReadOnlyProperty> = incompleteList
                    .filter { it -> it.company_id!!.toUpperCase() == user.compId!!.toUpperCase() }
                    .toMutableList()
            // matchKey joins table and column with a dot, for example tablename "orders" and
            // column_name "qty" give "orders.qty".
            partialList.forEach { it -> it.matchKey = "${it.tablename}.${it.column_name}" }
            user.readOnlyList = partialList

        }
        if (jsonresult.has("dashboard_properties")) {
            val jArray = jsonresult.get("dashboard_properties") as JSONArray
            val ListType: Type = object : TypeToken<ArrayList<DashboardProperty>>() {}.type
            val dashboardList: MutableList<DashboardProperty> = gson.fromJson<ArrayList<DashboardProperty>>(jArray.toString(), ListType).toMutableList()
            user.dashboardList = dashboardList
            for(i in user.dashboardList){
                Log.d("BPM ", "dashboard element :" + i.toString())
            }
            // The adapter is rebuilt from the new list and shown, replacing the empty one set up
            // by initialiseList.
            dashboardAdapter = ChartAdapter(this, user.dashboardList)
            dashboard_list.adapter = dashboardAdapter
            dashboard_list.layoutManager = LinearLayoutManager(this)
            dashboardAdapter.notifyDataSetChanged()
            dashboard_list.visibility = View.VISIBLE
        }
    }

    /**
     * Posts company, login and language to the menu endpoint; the reply callback caches and parses
     * the result or retries on failure.
     */
    private fun getMenu() {
        try {
            val json = org.json.JSONObject()
            println("language =" + LocaleHelper.getLang(this))
            json.put("company_id", user.compId)
            json.put("login_name", user.email)
            json.put("language", LocaleHelper.getLang(this))

            Fuel.post(resources.getString(R.string.api)
                    .plus(resources.getString(R.string.call_menu)))
                    .body(json.toString())
                    .responseJson { request, response, result ->
                        Log.d("api request", request.toString())
                        when (result) {
                            is Result.Success -> {
                                println(" success result = " + result.value.obj())
                                // An empty reply object is ignored, leaving the lists as
                                // initialiseList set them.
                                if (result.value.obj().length() > 0) {
                                    val resultString = result.value.obj().toString()
                                    // The reply text is passed through AppUtil.decode, and that
                                    // decoded text is what gets cached and parsed as JSON.
                                    val decode = AppUtil.decode(resultString)
                                    println("result json String = $decode")

                                    val resultObject = JSONObject(decode)
                                    val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)

                                    // The decoded text is stored under the current cache key
                                    // before parsing, so the cache holds the raw reply rather than
                                    // the parsed objects.
                                    prefs.edit().putString(user.menuCacheKey, decode).commit()
                                    prefs.edit().putString(user.menuCacheKey, decode).apply()
                                    setMenuList(resultObject)
                                }

                            }
                            is Result.Failure -> {
                                val ex = result.error
                                Log.e("api error", ex.getLocalizedMessage())

                                // With retry starting at 3, failures at 3, 2 and 1 each send a new
                                // request and count down; a fourth failure, at 0, shows an error
                                // and closes this screen, so at most four requests are made per
                                // resume.
                                if (retry == 0) {
                                    if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511)
                                        Toast.makeText(this, R.string.server_unreach, Toast.LENGTH_SHORT).apply { show() }.show()
                                    else
                                        Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT).apply { show() }.show()

                                    finish()
                                } else {
                                    // getMenu returns at once because the request is asynchronous,
                                    // so the counter is lowered before the next reply can arrive.
                                    getMenu()
                                    retry -= 1
                                }
                            }
                        }
                    }
        } catch (ex: Exception) {
        }
    }

    /**
     * Back on the main screen logs the user out instead of leaving the activity directly.
     */
    override fun onBackPressed() {
        Log.d("back button ", "go close")
        Toast.makeText(this, R.string.loading, Toast.LENGTH_SHORT).apply { show() }.show()
        logout()
    }

    /**
     * After a successful logout, Login is started as the root of a new task, clearing this
     * activity and anything above or below it, so back cannot return to the logged-in screens.
     */
    override fun handleLogoutSuccess() {
        println("success")
        Toast.makeText(this, R.string.logout, Toast.LENGTH_SHORT).apply { show() }.show()

        startActivity(Intent(this, Login::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        finish()
    }

    /**
     * Logout failures produce no visible response here; the user stays on this screen.
     */
    override fun handleLogoutFailed() {

    }
}
