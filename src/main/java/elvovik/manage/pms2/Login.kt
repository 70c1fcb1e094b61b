/*
 * Runs the login screen: it checks the company, login name and password, posts them to the server,
 * and on success stores the credentials and a login flag in the package-named shared preferences.
 * It then downloads one menu per language code before it opens the next screen. Control flows from
 * the button or the keyboard's Done action to goLoginFirebase, which validates and locks the UI,
 * then to goLogin, which sends the request, and finally through a chain of getMenu calls that ends
 * in nextScreen. The User singleton, the interrupted flag set by the Back key, and one shared
 * retry counter carry state across these asynchronous callbacks. onResume logs in again
 * automatically when the stored login flag is set.
 */
package elvovik.manage.pms2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.PorterDuff
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.Spannable
import android.text.SpannableString
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.text.style.ForegroundColorSpan
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.MDTintHelper
import com.afollestad.materialdialogs.internal.ThemeSingleton
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result
import com.google.firebase.iid.FirebaseInstanceId

import org.jetbrains.anko.sdk25.coroutines.onTouch
import org.json.JSONObject

import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.LocaleHelper
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.customview.CustomTypefaceSpan
import elvovik.manage.pms2.utils.AppUtil
import elvovik.manage.pms2.utils.FontUtil

/**
 * Overrides the handleLogoutSuccess and handleLogoutFailed hooks from BaseActivity. The Fuel
 * callbacks below read views through findViewById, so they expect the activity's layout to still
 * be in place.
 */
class Login : BaseActivity() {

    /**
     * Assigned each time showCustomView builds the dialog. The dialog's text watchers, checkbox
     * and positive callback dereference this field and companyInput with !!, so both must be set
     * before the dialog appears.
     */
    private var userInput: EditText? = null
    private var companyInput: EditText? = null
    private var ifFirstRun: Boolean = false
    /**
     * Set to true by onBackPressed while the progress bar is showing. Login and menu callbacks
     * then skip navigation and the failure toast, and getMenu clears the cached menus.
     * goLoginFirebase and forgetPassword reset it to false.
     */
    private var interrupted = false
    /**
     * Counts the menus still to fetch. goLogin sets it to the size of lang_code, and each stored
     * menu decrements it. getMenu reads langCode[menuCount - 1], so codes are fetched from last to
     * first. With three codes, the indexes are 2, 1, 0.
     */
    private var menuCount = 0

    //font to display textview
    private val firstWord = "EXAMPLE "
    /**
     * The title is firstWord + secondWord, and the span ranges come from firstWord.length. With
     * the 8-character firstWord, the second font and the colour cover indexes 8 to 11, which is
     * "BPM".
     */
    private val secondWord = "BPM"
    /**
     * Font asset names resolved by FontUtil.getOTF. The first styles firstWord and the second
     * styles secondWord.
     */
    private val firstFont = "proxima_nova_black"
    private val secondFont = "proxima_nova_regular"

    /**
     * Shared User singleton. goLogin writes compId and email into it before sending the request,
     * and its menu key fields drive clearCache, getMenu and nextScreen.
     */
    private val user = User.instance
    /**
     * Holds the last login_status value from the server. Only "Y" counts as a successful login.
     */
    private var loginStatus = ""
    /**
     * The Firebase instance token sent with the login request, kept once a non-null token has been
     * read.
     */
    private var firebaseUserToken = ""
    /**
     * Remaining automatic retries for failed requests. goLogin and getMenu share this single
     * counter, and it is reset to 30 in onResume and after a successful login.
     */
    private var retry = 30

    /**
     * Builds the styled title, sizes the inputs, and wires up the login triggers, the
     * forgotten-password button and the language spinner. It then clears stored credentials on
     * first run and refills the fields from whatever credentials remain stored.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        //set font for the title
        val medium = FontUtil.getOTF(this, firstFont)
        val light = FontUtil.getOTF(this, secondFont)

        val titleWords = firstWord + secondWord
        val spannable = SpannableString(titleWords)

        val firstTypefaceSpan = CustomTypefaceSpan("sans-serif", medium)
        // The span on firstWord uses the font loaded from firstFont. SPAN_EXCLUSIVE_EXCLUSIVE
        // stops the span from growing if text is inserted at its edges.
        spannable.setSpan(firstTypefaceSpan, 0, firstWord!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val secondTypefaceSpan = CustomTypefaceSpan("sans-serif", light)
        spannable.setSpan(secondTypefaceSpan, firstWord!!.length, firstWord!!.length + secondWord!!.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)

        val color = ContextCompat.getColor(this, R.color.blue_theme)
        val colorSpanFore = ForegroundColorSpan(color)
        // Only secondWord receives the blue_theme colour. firstWord keeps the TextView's own text
        // colour.
        spannable.setSpan(colorSpanFore, firstWord!!.length, firstWord!!.length + secondWord!!.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        val textView = findViewById<TextView>(R.id.textView)
        textView.text = spannable
        //set text view completed


        //set screen width
        val displaymetrics = DisplayMetrics()
        val windowManager = getSystemService(Context.WINDOW_SERVICE) as WindowManager
        windowManager.getDefaultDisplay().getMetrics(displaymetrics)
        // Width of the display in physical pixels, used below to size the three fields relative to
        // the screen.
        val screenwidth = displaymetrics.widthPixels

        val companyTextView = findViewById<EditText>(R.id.editTextComp)
        // Each field is 70% of the screen width. For example, a 1080 px wide screen gives (1080 *
        // 0.7).toInt() = 756 px for each field.
        val widthEdittext = (screenwidth * 0.7).toInt()
        companyTextView.layoutParams.width = widthEdittext

        val userTextView = findViewById<EditText>(R.id.editTextUser)
        userTextView.layoutParams.width = widthEdittext

        val pwdTextView = findViewById<EditText>(R.id.editTextPassword)
        pwdTextView.layoutParams.width = widthEdittext

        //set default font for password to be the same as others
        val font = userTextView.typeface
        pwdTextView.typeface = font

        // The keyboard's Done action on the password field starts the same login as the button.
        // Returning false leaves the event unconsumed, so TextView still applies its default Done
        // handling.
        pwdTextView.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    try {
                        goLoginFirebase(companyTextView.text.toString(), userTextView.text.toString(), pwdTextView.text.toString())
                    } catch (e: Exception) {
                        val toast = Toast.makeText(this@Login, e.localizedMessage, Toast.LENGTH_SHORT)
                        toast.show()
                        toast.show()
                    }
                }
                return false
            }
        })

        val progress = findViewById<ProgressBar>(R.id.progressBar2)
        // The progress bar starts hidden. goLoginFirebase shows it, and onBackPressed uses its
        // visibility to tell whether a login is in progress.
        progress.visibility = View.GONE
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorPrimary), android.graphics.PorterDuff.Mode.SRC_IN)

        val signInButton = findViewById<Button>(R.id.btnLogin)
        // The field texts are read fresh by id at click time, so text refilled from preferences or
        // typed later is used.
        signInButton.setOnClickListener {
            try {
                goLoginFirebase(findViewById<EditText>(R.id.editTextComp).text.toString(), findViewById<EditText>(R.id.editTextUser).text.toString(),
                        findViewById<EditText>(R.id.editTextPassword).text.toString())
            } catch (e: Exception) {
                val toast = Toast.makeText(this@Login, e.localizedMessage, Toast.LENGTH_SHORT)
                toast.show()
                toast.show()
            }
        }

        val forgetButton = findViewById<Button>(R.id.btnForget)
        // Resets the login button's label and opens the forgotten-password dialog.
        forgetButton.setOnClickListener {
            val button = findViewById<Button>(R.id.btnLogin)
            button.setText(getString(R.string.action_sign_in))
            showCustomView()
        }

        val spinner = findViewById<Spinner>(R.id.spinner)
        // Position 0 holds the "select language" placeholder and the language array follows it.
        // Every real choice is therefore one index higher than its place in the array.
        val list = ArrayList<String>()
        list.add(resources.getString(R.string.select_lang).toString())
        val array = resources.getStringArray(R.array.language)
        list.addAll(array)
        val adapter = ArrayAdapter<String>(spinner.popupContext,
                android.R.layout.simple_spinner_item, list)
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter


        // Runs on every layout pass and forces the selected view to show the placeholder text,
        // white and centred. The spinner therefore never displays the chosen language itself.
        spinner.getViewTreeObserver().addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                val selected = spinner.selectedView as TextView
                selected.setTextColor(0xFFFFFFFF.toInt())
                selected.setGravity(Gravity.CENTER)
                selected.setText(resources.getString(R.string.select_lang))
            }
        })

        // Store the chosen language and restart the activity with it
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            // Positions of 0 or below are ignored. This covers the placeholder, including the
            // selection Spinner reports when it is first laid out.
            override fun onItemSelected(adapterView: AdapterView<*>, view: View, i: Int, l: Long) {
                if (i > 0) {
                    var code = ""
                    var lang = ""
                    // Maps a position to a locale code and a stored language value. For example,
                    // picking the second language (i = 2, i - 1 = 1) gives code "zh" and lang
                    // "tw". Indexes not listed leave both values as empty strings.
                    when (i - 1) {
                        0 -> {
                            code = "en"
                            lang = "en"
                        }
                        1 -> {
                            code = "zh"
                            lang = "tw"
                        }
                        2 -> {
                            code = "za"
                            lang = "cn"
                        }
                    }
                    // The same lang value is written to the default preferences under
                    // LocaleHelper.SELECTED_LANGUAGE and to the package preferences as
                    // app_language. The values "en", "tw" and "cn" match the suffixes clearCache
                    // uses.
                    PreferenceManager.getDefaultSharedPreferences(this@Login).edit().putString(LocaleHelper.SELECTED_LANGUAGE, lang).apply()
                    LocaleHelper.setLocale(this@Login, code)
                    val sharedPref = this@Login.getSharedPreferences(
                            this@Login.getPackageName(), Context.MODE_PRIVATE)
                    sharedPref.edit().putString("app_language", lang).apply()
                    // The activity is finished and started again with both transitions disabled.
                    // This makes the screen reload under the new locale without a visible
                    // animation.
                    finish()
                    overridePendingTransition(0, 0)
                    startActivity(Intent(this@Login, Login::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    overridePendingTransition(0, 0)
                }
            }

            override fun onNothingSelected(adapterView: AdapterView<*>?) {
                // With nothing selected, the current language is only read back from LocaleHelper.
                LocaleHelper.getLang(this@Login)
            }
        }
        // Must run before the stored company is read below. On first run the stored credentials
        // are wiped, so the fields stay empty.
        checkFirstRun()
        val sharedPref = this.getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE)
        var company = sharedPref.getString("cre_company", "")
        // A non-empty stored company means a previous login succeeded, so all three fields are
        // refilled from preferences. normalProcedure later relies on these field texts for the
        // automatic login.
        if (company.length > 0) {
            findViewById<EditText>(R.id.editTextComp).setText(sharedPref.getString("cre_company", ""))
            findViewById<EditText>(R.id.editTextUser).setText(sharedPref.getString("cre_email", ""))
            findViewById<EditText>(R.id.editTextPassword).setText(sharedPref.getString("cre_password", ""))

        }
        val rootView = getWindow().getDecorView().getRootView()
        // Any touch on the window's root view hides the soft keyboard.
        rootView.onTouch { v, event -> hideSoftKeyboard(this@Login) }
    }

    /**
     * Uses the window token of the focused view. When no view has focus, null is passed as the
     * token.
     */
    private fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(
                Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
                activity.currentFocus?.windowToken, 0)
    }

    /**
     * Writes the current field texts into the state Bundle under the same key names that are used
     * in shared preferences.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putString("cre_company", findViewById<EditText>(R.id.editTextComp).getText().toString());
        outState.putString("cre_email", findViewById<EditText>(R.id.editTextUser).getText().toString());
        outState.putString("cre_password", findViewById<EditText>(R.id.editTextPassword).getText().toString());
        super.onSaveInstanceState(outState)
    }

    /**
     * While a login is running, Back does not close the screen. It marks the run as interrupted
     * and unlocks the controls instead. The HTTP request keeps running, and its callback checks
     * interrupted before navigating.
     */
    override fun onBackPressed() {
        var progress = findViewById<ProgressBar>(R.id.progressBar2)
        if (progress.visibility == View.VISIBLE) {
            interrupted = true
            findViewById<Button>(R.id.btnForget).setEnabled(true)
            findViewById<Button>(R.id.btnLogin).setEnabled(true)
            findViewById<Spinner>(R.id.spinner).setEnabled(true)
            progress.visibility = View.GONE
        } else {
            interrupted = false
            finish()
            super.onBackPressed()
        }
    }

    /**
     * Restores the controls to their enabled state and hides the progress bar before the activity
     * is torn down.
     */
    override fun onDestroy() {
        findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
        findViewById<Button>(R.id.btnForget).setEnabled(true)
        findViewById<Button>(R.id.btnLogin).setEnabled(true)
        findViewById<Spinner>(R.id.spinner).setEnabled(true)
        super.onDestroy()
    }

    /**
     * Builds the forgotten-password dialog. The positive button stays disabled until both the
     * company and login fields hold non-blank text. Pressing it sends their trimmed values to
     * forgetPassword.
     */
    private fun showCustomView() {

        val dialog = MaterialDialog.Builder(this)
                .title(R.string.forgot_password)
                .customView(R.layout.dialog_forgetpassword, true)
                .positiveText(R.string.next)
                .negativeText(R.string.btn_cancel)
                .onPositive(MaterialDialog.SingleButtonCallback { dialog, which ->
                    val comp = companyInput!!.getText().toString().trim();
                    val login = userInput!!.getText().toString().trim();
                    forgetPassword(comp,login)

                }).build()

        val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)
        val customView = dialog.customView

        // The dialog's input fields use the same typeface as the main login field.
        companyInput = customView!!.findViewById<View>(R.id.company) as EditText
        companyInput!!.setTypeface(findViewById<EditText>(R.id.editTextUser).typeface)
        companyInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                // Enables "next" only when both fields have text after trimming every character up
                // to and including the space character. A field holding only spaces or tabs
                // therefore keeps the button disabled.
                positiveAction.setEnabled(charSequence.toString().trim { it <= ' ' }.length > 0 && userInput!!.getText().toString().trim() { it <= ' ' }.length > 0)
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        userInput = customView!!.findViewById<View>(R.id.admin) as EditText
        userInput!!.setTypeface(findViewById<EditText>(R.id.editTextUser).typeface)
        userInput!!.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {}

            override fun onTextChanged(charSequence: CharSequence, i: Int, i1: Int, i2: Int) {
                positiveAction.setEnabled(charSequence.toString().trim { it <= ' ' }.length > 0 && companyInput!!.getText().toString().trim() { it <= ' ' }.length > 0)
            }

            override fun afterTextChanged(editable: Editable) {}
        })

        val cbShowPwd = customView!!.findViewById<View>(R.id.showPassword) as CheckBox
        // Checked shows both dialog fields as plain text. Unchecked masks both with the password
        // input type and PasswordTransformationMethod.
        cbShowPwd.setOnCheckedChangeListener { buttonView, checked ->
            val input = userInput!!
            input.inputType = if (!checked) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            input.transformationMethod = if (!checked) PasswordTransformationMethod.getInstance() else null
            val inputCompany = companyInput!!
            inputCompany.inputType = if (!checked) InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD else InputType.TYPE_CLASS_TEXT
            inputCompany.transformationMethod = if (!checked) PasswordTransformationMethod.getInstance() else null
        }
        // A widget colour of 0 means the dialog theme sets none, so colorPrimaryDark is used for
        // the tint instead.
        val color = ThemeSingleton.get().widgetColor
        MDTintHelper.setTint(userInput!!, if (color == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else color)
        MDTintHelper.setTint(companyInput!!, if (color == 0) ContextCompat.getColor(this, R.color.colorPrimaryDark) else color)


        dialog.show()
        // Disabled after the dialog is shown, because both fields start empty.
        positiveAction.setEnabled(false) // disabled by default
    }

    /**
     * Logs in automatically only when the launching intent has no "message" extra and a company is
     * stored. It submits the field texts that onCreate refilled from preferences. In every other
     * case it just hides the progress bar.
     */
    private fun normalProcedure() {
        val sharedPreferences = getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE)
        var message = intent.getStringExtra("message")
        if (message == null || message.length == 0) {
            message = sharedPreferences.getString("cre_company", "")
            if (message.length > 0) {
                try {
                    goLoginFirebase(findViewById<EditText>(R.id.editTextComp).text.toString(), findViewById<EditText>(R.id.editTextUser).text.toString(),
                            findViewById<EditText>(R.id.editTextPassword).text.toString())
                } catch (e: Exception) {
                    val toast = Toast.makeText(this, e.localizedMessage, Toast.LENGTH_SHORT)
                    toast.show()
                }
            } else {
                findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
            }
        } else {
            findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
        }

    }

    /**
     * Rebuilds the menu keys from the current user and language, resets the retry budget, and
     * starts the automatic login when the stored login flag is true.
     */
    override fun onResume() {
        super.onResume()

        val sharedPreferences = getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE)
        val currentLanguage = sharedPreferences.getString(
                "app_language", "tw"
        )

        // For example, compId "c1", email "u1", update_version "3" and language "tw" give
        // "c1-u1-3-tw", so menuCacheKey becomes "c1-u1-3-tw_menu".
        user.menuVersionKey = user.compId + "-" + user.email + "-" + user.update_version+"-"+LocaleHelper.getLang(this)
        user.menuCacheKey = user.menuVersionKey + "_menu"
        var isLogged = sharedPreferences.getBoolean(user.loginKey, false)
        Log.d("BPM isLogged", "isLogged :" + isLogged.toString())
        retry=30
        if (isLogged) {
            normalProcedure()
        }
    }


    /**
     * "firstrun" defaults to true. The first launch therefore clears the stored credentials and
     * login flag, then sets firstrun to false so this runs only once per preferences file.
     */
    private fun checkFirstRun() {

        val sharedPreferences = getSharedPreferences(
                this.getPackageName(), Context.MODE_PRIVATE)

        val isFirstRun = sharedPreferences.getBoolean("firstrun", true)
        if (isFirstRun) {
            sharedPreferences.edit().putString("cre_company", "").apply()
            sharedPreferences.edit().putString("cre_email", "").apply()
            sharedPreferences.edit().putString("cre_password", "").apply()
            sharedPreferences.edit().putBoolean("login", false).apply()
            sharedPreferences.edit().putBoolean("firstrun", false).apply()

        }
    }

    /**
     * Shows the logout toast on top of BaseActivity's own handling.
     */
    override fun handleLogoutSuccess() {
        super.handleLogoutSuccess()
        val toast = Toast.makeText(this@Login, R.string.logout, Toast.LENGTH_SHORT)
        toast.show()
        toast.show()
        println("go this ")
    }

    /**
     * When logout fails, the screen closes after BaseActivity's handling.
     */
    override fun handleLogoutFailed() {
        super.handleLogoutFailed()
        finish()
    }

    /**
     * Locks the controls and shows progress, then checks the trimmed inputs in this order:
     * company, login name, password present, password at least 6 characters. The first failed
     * check shows its toast, unlocks the UI and returns. For example, the password "12345" passes
     * the empty check but fails the length check.
     */
    private fun goLoginFirebase(comp: String, login: String, password: String) {
        interrupted = false
        findViewById<Button>(R.id.btnForget).setEnabled(false)
        findViewById<Button>(R.id.btnLogin).setEnabled(false)
        findViewById<Spinner>(R.id.spinner).setEnabled(false)
        findViewById<ProgressBar>(R.id.progressBar2).setVisibility(View.VISIBLE)
        // Trimming happens before the checks, so a field holding only spaces counts as empty.
        var companyId = comp.trim()
        var loginName = login.trim()
        var loginPassword = password.trim()
        // Check for a company id.
        if (companyId.length == 0) {
            val toast = Toast.makeText(this, getString(R.string.filter_client_company) + " " + getString(R.string.error_field_required), Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
            findViewById<Button>(R.id.btnForget).setEnabled(true)
            findViewById<Button>(R.id.btnLogin).setEnabled(true)
            findViewById<Spinner>(R.id.spinner).setEnabled(true)
            findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE

            return;
        }
        // Check for a valid email address.
        if (loginName.length == 0) {
            val toast = Toast.makeText(this, getString(R.string.prompt_email) + " " + getString(R.string.error_field_required), Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
            findViewById<Button>(R.id.btnForget).setEnabled(true)
            findViewById<Button>(R.id.btnLogin).setEnabled(true)
            findViewById<Spinner>(R.id.spinner).setEnabled(true)
            findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE

            return;
        }
        if (loginPassword.length == 0) {
            val toast = Toast.makeText(this, getString(R.string.prompt_password) + " " + getString(R.string.error_field_required), Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
            findViewById<Button>(R.id.btnForget).setEnabled(true)
            findViewById<Button>(R.id.btnLogin).setEnabled(true)
            findViewById<Spinner>(R.id.spinner).setEnabled(true)
            findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE

            return;
        }
        // Check for a valid password, if the user entered one.
        if (loginPassword.length < 6) {
            val toast = Toast.makeText(this, getString(R.string.error_invalid_password), Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
            findViewById<Button>(R.id.btnForget).setEnabled(true)
            findViewById<Button>(R.id.btnLogin).setEnabled(true)
            findViewById<Spinner>(R.id.spinner).setEnabled(true)
            findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
            return;
        }
        interrupted = false
        findViewById<Button>(R.id.btnForget).setEnabled(false)
        findViewById<Button>(R.id.btnLogin).setEnabled(false)
        findViewById<Spinner>(R.id.spinner).setEnabled(false)
        findViewById<ProgressBar>(R.id.progressBar2).setVisibility(View.VISIBLE)

        if (AppUtil.isEmailValid(loginName)) {

        } else {
            val email = companyId + "_" + loginName + "@gmail.com"
        }
        // The server receives the trimmed values, so stored credentials never carry surrounding
        // whitespace.
        goLogin(companyId, loginName, loginPassword)
    }

    /**
     * Posts company_id, login_name and device_type to the forgotten-password endpoint. A
     * request_status of "Y" shows the success toast, and any other value shows the failure toast.
     * A reply without request_status shows nothing.
     */
    private fun forgetPassword( comp: String,login: String) {
        interrupted = false

        val requestParams = JSONObject()
        requestParams.put("company_id", comp)
        requestParams.put("login_name", login)
        requestParams.put("device_type", "Android")

        // Each request waits at most 15000 ms. The URL is the api string resource followed by the
        // endpoint resource.
        Fuel.post(resources.getString(R.string.api) + resources.getString(R.string.call_forget_password)).body(requestParams.toString()).timeout(15000).responseJson { request, response, result ->
            when (result) {
                is Result.Success -> {
                    val loginJson = result.get()
                    Log.d("api success", loginJson.toString())
                    if (loginJson.obj().has("request_status")) {
                        var value = loginJson.obj().get("request_status").toString()
                        Log.d("api success",loginJson.obj().toString())
                        if(value =="Y"){
                            val toast = Toast.makeText(this, R.string.request_password_success, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()

                        }else{
                            val toast = Toast.makeText(this, R.string.request_password_fail, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                        }
                    }
                }
                is Result.Failure -> {
                    val ex = result.error
                    Log.e("api error", ex.getLocalizedMessage())
                    // Only statuses 500, 503 and 511 produce the "server unreachable" toast. Other
                    // failures are only logged.
                    if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                        val toast = Toast.makeText(this, R.string.server_unreach, Toast.LENGTH_SHORT)
                        toast.show()
                        toast.show()

                    }
                }
            }
        }
    }

    /**
     * Fetches the menu for langCode[menuCount - 1], decodes it with AppUtil.decode, and stores it
     * under a per-language key. It then calls itself for the next code until menuCount reaches 0,
     * when it opens nextScreen and finishes.
     */
    private fun getMenu(langCode: Array<String>) {
        try {
            val requestParams = JSONObject()
            var lang = langCode[menuCount - 1]
            requestParams.put("company_id", user.compId)
            requestParams.put("login_name", user.email)
            requestParams.put("language", lang)
            Fuel.post(resources.getString(R.string.api) + resources.getString(R.string.call_menu)).body(requestParams.toString()).timeout(15000).responseJson { request, response, result ->
                Log.d("api request", request.toString())
                when (result) {
                    is Result.Success -> {
                        val loginJson = result.get()
                        if (loginJson.obj().length() > 0) {
                            val message = loginJson.obj().toString()
                            var menuStr = AppUtil.decode(message)
                            var sharedPref = this.getSharedPreferences(packageName, Context.MODE_PRIVATE)
                            // A decoded menu that is empty or null triggers a new request for the
                            // same language. This path does not consume retry.
                            if (menuStr == null || menuStr.isEmpty()) {
                                getMenu(langCode)
                            } else {
                                println("menu base = " + JSONObject(menuStr).get("menu_base"))
                                // The key format is compId-email-update_version-lang_menu. For
                                // lang "en", "tw" or "cn", this is exactly the key clearCache
                                // empties.
                                user.menuCacheKey = user.compId + "-" + user.email + "-" + user.update_version + "-" + lang + "_menu"
                                println("user.menuCacheKey " + user.menuCacheKey)
                                sharedPref.edit().putString(user.menuCacheKey, menuStr).commit()
                                sharedPref.edit().putString(user.menuCacheKey, menuStr).apply()
                                println("user.menuCacheKey " + sharedPref.getString(user.menuCacheKey, ""))
                                // menuCount is decremented only after the menu has been stored, so
                                // a failed or empty reply repeats the same language.
                                menuCount--

                                if (!interrupted) {
                                    if (menuCount == 0) {
                                        startActivity(nextScreen())
                                        finish()
                                    } else {
                                        getMenu(langCode)
                                    }
                                } else {
                                    // After an interruption, all cached menus are emptied so no
                                    // partial set is left for the next login.
                                    clearCache()
                                }
                            }

                        }
                    }
                    is Result.Failure -> {
                        val ex = result.error
                        Log.e("api error", ex.getLocalizedMessage())
                        // Each failure issues a new request and decrements the shared retry
                        // counter. When the counter reaches 0, an error toast is shown and the
                        // activity finishes.
                        if (retry == 0) {

                            if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                                val toast = Toast.makeText(this, R.string.server_unreach, Toast.LENGTH_SHORT)
                                toast.show()
                                toast.show()

                            } else {
                                val toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT)
                                toast.show()
                                toast.show()
                            }
                            finish()
                        } else {
                            getMenu(langCode)
                            retry--
                        }
                    }
                }

            }
        } catch (e: Exception) {

        }
    }


    /**
     * Sends the login request, including the Firebase instance token or an empty string when none
     * is available. compId and email are set on the user first, so clearCache and the menu
     * requests use the new account.
     */
    protected fun goLogin(comp: String, login: String, password: String) {
        val instanceId = FirebaseInstanceId.getInstance()
        val token = instanceId.getToken()
        val requestParams = JSONObject()
        requestParams.put("company_id", comp)
        requestParams.put("login_name", login)
        requestParams.put("login_password", password)
        if (token != null) {
            firebaseUserToken = token;
            requestParams.put("token", firebaseUserToken)
        } else {
            requestParams.put("token", "")
        }
        requestParams.put("phone_type", "Android")
        user.compId= comp
        user.email = login

        Fuel.post(resources.getString(R.string.api) + resources.getString(R.string.call_login)).body(requestParams.toString()).timeout(15000).responseJson { request, response, result ->
            when (result) {
                is Result.Success -> {
                    val loginJson = result.get()
                    // only the url: the request body holds the password
                    println("api success" + request.url)
                    println("api success" + loginJson.toString())

                    // Any reply without a "Y" login_status falls through to loginFailDisplay,
                    // whether the field is missing, null or another value.
                    if (loginJson.obj().has("login_status")) {
                        if (loginJson.obj().get("login_status") != null) {
                            loginStatus = loginJson.obj().get("login_status").toString()
                            Log.d("api loginStatus", loginJson.obj().toString())
                            if (loginStatus == "Y") {
                                // The server's login object fills the shared user before the
                                // credentials and login flag are stored. The stored flag is what
                                // lets onResume log in again later.
                                user.setAllFromJson(loginJson.obj())
                                //save company/email/password
                                val sharedPref = this.getSharedPreferences(
                                        this.getPackageName(), Context.MODE_PRIVATE)
                                sharedPref.edit().putString("cre_company", comp).commit()
                                sharedPref.edit().putString("cre_company", comp).apply()
                                sharedPref.edit().putString("cre_email", login).commit()
                                sharedPref.edit().putString("cre_email", login).apply()
                                sharedPref.edit().putString("cre_password", password).commit()
                                sharedPref.edit().putString("cre_password", password).apply()
                                sharedPref.edit().putBoolean("login", true).commit()
                                sharedPref.edit().putBoolean("login", true).apply()

                                // The controls are unlocked but the progress bar stays visible
                                // while the menus download.
                                findViewById<Button>(R.id.btnForget).setEnabled(true)
                                findViewById<Button>(R.id.btnLogin).setEnabled(true)
                                findViewById<Spinner>(R.id.spinner).setEnabled(true)
                                //clear the cached menus of the current version
                                retry = 30
                               // clearCache empties the en, tw and cn menu entries and rebuilds
                               // menuCacheKey from menuVersionKey. When that key is one of the
                               // emptied ones, the read below returns "" and every language's menu
                               // is fetched again.
                               clearCache()
                                var menuStr = sharedPref.getString(user.menuCacheKey, "")
                                if (menuStr.length == 0) {
                                    println("menu fetch new")
                                    val langCode = resources.getStringArray(R.array.lang_code)
                                    // One menu request is made per entry in lang_code. getMenu
                                    // counts this value down to 0.
                                    menuCount = langCode.size
                                    getMenu(langCode)
                                } else {
                                    println("local cahce menu ")
                                    // With a cached menu present, the next screen opens directly
                                    // unless Back interrupted the login.
                                    if (!interrupted) {
                                        startActivity(nextScreen())
                                        finish()
                                    }
                                }

                            } else {
                                loginFailDisplay()
                            }
                        } else {
                            loginFailDisplay()
                        }
                    } else {
                        loginFailDisplay()
                    }
                }
                is Result.Failure -> {
                    val ex = result.error
                    Log.e("api error", ex.getLocalizedMessage())
                    // Each failure retries at once and consumes one unit of the shared counter.
                    // With retry at 30, the 31st consecutive failure unlocks the UI and shows the
                    // error toasts.
                    if (retry == 0) {
                        findViewById<Button>(R.id.btnForget).setEnabled(true)
                        findViewById<Button>(R.id.btnLogin).setEnabled(true)
                        findViewById<Spinner>(R.id.spinner).setEnabled(true)
                        findViewById<ProgressBar>(R.id.progressBar2).setVisibility(View.GONE)
                        val toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT)
                        toast.show()
                        toast.show()
                        if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                            val toast = Toast.makeText(this, R.string.server_unreach, Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                        } else {
                            val toast = Toast.makeText(this, ex.getLocalizedMessage(), Toast.LENGTH_SHORT)
                            toast.show()
                            toast.show()
                        }
                    } else {

                        goLogin(comp, login, password)
                        retry--
                    }
                }

            }
        }
    }

    /**
     * The home screen, or after a push message's tap the list of its page, with the page state
     * that SubMenuPage.goSubPage sets and the message's extras for SubPageList.jumpToViewDetail.
     */
    private fun nextScreen(): Intent {
        val pageID = intent.getStringExtra(user.localPageID)
        if (pageID.isNullOrEmpty()) return Intent(this@Login, MainActivity::class.java)
        user.getMenuFromCache(this)
        user.childpageID = ""
        user.masterpageID = pageID
        // Keeps the page's structure entries ordered by seq as integers. For example, seq values
        // "10", "2" and "9" sort as 2, 9, 10, not as text.
        user.selectedListStructure = ArrayList(user.structList.filter { it.page_id == pageID }.sortedBy { it.seq.toInt() })
        // putExtras(intent) copies all of this activity's launch extras into the new intent.
        return Intent(this@Login, SubPageList::class.java).putExtras(intent)
    }

    /**
     * Unlocks the controls in every case but skips the failure toast when Back interrupted the
     * login.
     */
    private fun loginFailDisplay() {
        findViewById<ProgressBar>(R.id.progressBar2).visibility = View.GONE
        findViewById<Button>(R.id.btnForget).setEnabled(true)
        findViewById<Button>(R.id.btnLogin).setEnabled(true)
        findViewById<Spinner>(R.id.spinner).setEnabled(true)
        if (!interrupted) {
            val toast = Toast.makeText(this, R.string.login_fail, Toast.LENGTH_SHORT)
            toast.show()
            toast.show()
        }
    }

    /**
     * Writes empty strings rather than removing the entries. goLogin treats a stored length of 0
     * as "no cached menu". The three keys cover only the en, tw and cn language values.
     */
    private fun clearCache(){
        val sharedPreferences =  getSharedPreferences(
                this.packageName,  Context. MODE_PRIVATE)
        val enKey =user.compId + "-" + user.email + "-" + user.update_version+"-"+"en_menu"
        val twKey =user.compId + "-" + user.email + "-" + user.update_version+"-"+"tw_menu"
        val cnKey =user.compId + "-" + user.email + "-" + user.update_version+"-"+"cn_menu"
        // Resets menuCacheKey to the version key that onResume built, replacing the per-language
        // key getMenu may have set.
        user.menuCacheKey = user.menuVersionKey + "_menu"
        println("enKey "+enKey)
        println("twKey "+twKey)
        println("cnKey "+cnKey)
        sharedPreferences. edit().putString(enKey, "").apply()
        sharedPreferences. edit().putString(twKey, "").apply()
        sharedPreferences. edit().putString(cnKey, "").apply()
    }
}
