/*
 * Drives the login screen: a typed company, login name and password are checked locally, signed in
 * with Firebase Authentication (creating the Firebase account on a "no user record" failure), then
 * posted to the backend login endpoint with Fuel. On a "Y" login status the credentials go into
 * app-private preferences, the per-language menu caches are blanked, and getMenu fetches one menu
 * per entry of R.array.lang_code in turn before MainActivity starts. The retry counter is shared
 * by goLogin and getMenu, and interrupted is set by Back while the progress bar shows so that
 * pending callbacks stop. A spinner restarts the screen in another locale, and a dialog posts a
 * forgotten-password request.
 */
package elvovik.manage.pms2

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.preference.PreferenceManager
import android.support.v4.content.ContextCompat
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.text.method.PasswordTransformationMethod
import android.util.DisplayMetrics
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import com.afollestad.materialdialogs.internal.MDTintHelper
import com.afollestad.materialdialogs.internal.ThemeSingleton
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.iid.FirebaseInstanceId

import kotlinx.android.synthetic.main.activity_glorysky.*
import org.jetbrains.anko.sdk25.coroutines.onTouch
import org.json.JSONObject

import elvovik.manage.pms2.backend.BaseActivity
import elvovik.manage.pms2.backend.LocaleHelper
import elvovik.manage.pms2.backend.User
import elvovik.manage.pms2.utils.AppUtil

/**
 * Depends on onResume having set mAuth before any login path runs, since goLoginFirebase and
 * createNewAccount dereference it with !!.
 */
class GlorySkyLogin: BaseActivity() {

    /**
     * Last login_status value from the backend; only "Y" counts as success.
     */
    private var loginStatus : String = ""

    private var mAuth: FirebaseAuth? = null
    /**
     * Sent as "token" in the login body; goLogin always overwrites it with the Firebase instance
     * token before building the request.
     */
    private var firebaseUserToken: String = ""
    private val user = User.instance
    /**
     * Retry budget for failed HTTP calls, shared by goLogin and all getMenu calls of one login,
     * reset to 30 in onResume and after a successful login.
     */
    private var retry = 30
    /**
     * Set by Back while a request is in flight so later callbacks skip the failure toast and
     * discard fetched menus; each new login or reset request clears it.
     */
    private var interrupted: Boolean = false
    /**
     * Both dialog fields are created fresh by each showCustomView call and read in the dialog's
     * positive action.
     */
    private var companyInput: EditText? = null
    private var userInput: EditText? = null

    /**
     * Count of menu languages still to fetch; getMenu uses it as a one-based index into the
     * language code array, counting down to zero.
     */
    private var menuCount: Int = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_glorysky)
        println("BPM on create *******")



        // Gives the password field the same font as the user field, so it keeps matching when the
        // password input type would change the typeface.
        editTextPassword.typeface = editTextUser.typeface

        // Pressing Done on the keyboard in the password field starts the same login as the login
        // button.
        editTextPassword.setOnEditorActionListener { v, actionId, event ->
            if (actionId == EditorInfo.IME_ACTION_DONE){
                try {
                    goLoginFirebase(user.glorysky, editTextUser.text.toString(), editTextPassword.text.toString())
                } catch (e: Exception) {
                    Toast.makeText(this,e.localizedMessage, Toast.LENGTH_SHORT).show()
                }
            }
            // Returning false lets the default Done handling go on as well.
            false
        }

        // The spinner stays hidden until goLoginFirebase shows it; every failure path hides it
        // again.
        progressBar2.visibility = View.GONE

        progressBar2.indeterminateDrawable.setColorFilter(
                ContextCompat.getColor(this, R.color.colorPrimary),
                android.graphics.PorterDuff.Mode.SRC_IN)
        // Set up the login form.

         btnLogin.setOnClickListener { view ->
             try {

                 goLoginFirebase(user.glorysky, editTextUser.text.toString(), editTextPassword.text.toString())
             } catch (e: Exception) {
                 Toast.makeText(this,e.localizedMessage, Toast.LENGTH_SHORT).show()
             }

        }

        // The forgot-password button resets the login button label and opens the reset dialog.
        btnForget.setOnClickListener{
            btnLogin.text = getString(R.string.action_sign_in)
            this.showCustomView()
        }

        // Must run before the prefill below, so that on first run the stored company is blank and
        // the fields stay empty.
        checkFirstRun()

            // The company key is written by checkFirstRun and by a successful goLogin; when it
            // holds a non-empty value the saved login name and password fill the form for manual
            // or automatic login.
            val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
            val comp = prefs.getString("cre_company", user.glorysky)

            if(comp.isNotEmpty()) {

                editTextUser.setText(prefs.getString("cre_email", ""))
                editTextPassword.setText(prefs.getString("cre_password", ""))
            }
        // Both text fields are sized to 70% of the screen width, e.g. 1080 px gives (1080 *
        // 0.7).toInt() = 756 px.
        val metrics = DisplayMetrics()
        val wm = this.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        wm.defaultDisplay.getMetrics(metrics)
        val width = metrics.widthPixels
        editTextUser.layoutParams.width = (width * 0.7).toInt()
        editTextPassword.layoutParams.width = (width * 0.7).toInt()

        // Touching anywhere on the window hides the soft keyboard.
        window.decorView.rootView.onTouch { _, _ ->
            hideSoftKeyboard(this@GlorySkyLogin)
        }

        val ctx = this

        val arr = ArrayList<String>()

        // Position 0 holds the "select language" prompt, so real languages start at position 1.
        arr.add(ctx.resources.getString(R.string.select_lang))
        val languageList = ctx.resources.getStringArray(R.array.language)
        arr.addAll(languageList)

        val adapter = ArrayAdapter<String>(spinner.popupContext, android.R.layout.simple_spinner_item, arr)

        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinner.adapter = adapter

        // Runs on every layout pass and forces the shown item back to the white, centred prompt
        // text, so the spinner never shows the chosen language.
        spinner. viewTreeObserver.addOnGlobalLayoutListener( {
            val link = spinner.selectedView as TextView
            link.setTextColor(Color.WHITE)
            link.gravity = Gravity.CENTER
            link.text = resources.getString(R.string.select_lang)
        })

        // Picking a real language stores its code, sets the locale and restarts this activity so
        // the new resources load.
        spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                if (position > 0) {
                    var lang = ""
                    var lang2 = ""
                    // The index counts from the first real language: spinner position 2 gives
                    // index 1, so lang is "zh" and the stored code is "tw"; any index past 2
                    // leaves both codes empty.
                    when (position - 1){
                        0 ->{
                            lang = "en"
                            lang2 = lang
                        }
                        1 ->{
                            lang = "zh"
                            lang2 = "tw"
                        }
                        2 ->{
                            lang = "za"
                            lang2 = "cn"
                        }
                    }

                    // The second code is saved both in default preferences under
                    // LocaleHelper.SELECTED_LANGUAGE and in the app-private "app_language" key,
                    // while only the first code goes to LocaleHelper.setLocale.
                    PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(LocaleHelper.SELECTED_LANGUAGE, lang2).apply()

                    LocaleHelper.setLocale(ctx,lang);
                    ctx.getSharedPreferences(ctx.packageName, Context.MODE_PRIVATE).edit().putString("app_language",lang2).apply()

                    // Finishing and restarting with pending transitions set to 0 on both sides
                    // reloads the screen with no visible animation.
                    ctx!!.finish()
                    ctx!!.overridePendingTransition(0, 0)
                    ctx!!.startActivity(Intent(ctx, GlorySkyLogin::class.java)
                            .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                    ctx!!.overridePendingTransition(0, 0)
                }
            }
            override fun onNothingSelected(parent: AdapterView<*>?) {
                val lang = LocaleHelper.getLang(ctx)
            }
        }
    }

    /**
     * currentFocus can be null, in which case a null window token is passed to
     * hideSoftInputFromWindow.
     */
    private fun hideSoftKeyboard(activity: Activity) {
        val inputMethodManager = activity.getSystemService(Activity.INPUT_METHOD_SERVICE) as InputMethodManager
        inputMethodManager.hideSoftInputFromWindow(
                activity.currentFocus?.windowToken, 0)
    }

    /**
     * Puts the controls back to their idle state before the activity is torn down.
     */
    override fun onDestroy() {
        progressBar2.visibility = View.GONE
        btnForget.isEnabled = true
        btnLogin.isEnabled = true
        spinner.isEnabled = true
        super.onDestroy()
    }
    /**
     * On the first launch only, seeds blank credentials and a false "login" flag, then clears
     * "firstrun" so later launches keep saved values.
     */
    private fun checkFirstRun() {


        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val isFirstRun = prefs.getBoolean("firstrun", true)
        if (isFirstRun) {
            prefs.edit().putString("cre_company", "").apply()
            prefs.edit().putString("cre_email", "").apply()
            prefs.edit().putString("cre_password", "").apply()
            prefs.edit().putBoolean("login", false).apply()
            prefs.edit().putBoolean("firstrun", false).apply()
        }
    }

    /**
     * While a request is running (the progress bar is showing), Back only cancels the login on
     * screen and sets interrupted for pending callbacks; otherwise it leaves normally.
     */
    override fun onBackPressed() {

        if (progressBar2.visibility == View.VISIBLE) {
            interrupted = true
            btnForget.isEnabled = true
            btnLogin.isEnabled = true
            spinner.isEnabled = true
            progressBar2.visibility = View.GONE
        } else {
            interrupted = false
            super.onBackPressed()
        }
    }


    /**
     * Builds the forgot-password dialog: the positive button stays disabled until both the company
     * and admin fields hold non-blank text, then sends both trimmed values to forgetPassword.
     */
    fun showCustomView() {
        // chain MaterialDialog.Builder together to setup the dialog
        val ctx = this
        val dialog = MaterialDialog.Builder(ctx)
                .title(R.string.forgot_password)
                .customView(R.layout.dialog_forgetpassword, true)
                .positiveText(R.string.next)
                .negativeText(R.string.btn_cancel)
                .onPositive { dialog, which ->
                    val s = companyInput!!.text.toString().trim()
                    val e = userInput!!.text.toString().trim()
                    forgetPassword(s, e)
                }
                .build()

        // Taken before show so both text watchers can toggle the same button.
        val positiveAction = dialog.getActionButton(DialogAction.POSITIVE)


        companyInput = dialog.customView!!.findViewById(R.id.company) as EditText
        companyInput!!.typeface = editTextUser.typeface
        companyInput!!.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {



                // Enables Next only when this field and the admin field are both non-blank after
                // trimming.
                positiveAction.setEnabled( !s.toString().trim().isEmpty() && !userInput!!.text.toString().trim().isEmpty())
            }

        })

        // The admin field is assigned after the company watcher that reads it, which works because
        // watchers fire only on later edits.
        userInput = dialog.customView!!.findViewById(R.id.admin) as EditText
        userInput!!.typeface = editTextUser.typeface
        userInput!!.addTextChangedListener(object: TextWatcher{
            override fun afterTextChanged(s: Editable) {
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {

                positiveAction.setEnabled( !s.toString().trim().isEmpty() && !companyInput!!.text.toString().trim().isEmpty())
            }

        })

        // The checkbox switches both fields between plain text and masked password entry, changing
        // input type and transformation method together.
        val checkbox = dialog.customView!!.findViewById(R.id.showPassword) as CheckBox
        checkbox.setOnCheckedChangeListener({_, isChecked ->
            userInput!!.inputType = if (isChecked) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            userInput!!.transformationMethod = if (isChecked) null else PasswordTransformationMethod.getInstance()

            companyInput!!.inputType = if (isChecked) InputType.TYPE_CLASS_TEXT else InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_PASSWORD
            companyInput!!.transformationMethod = if (isChecked) null else PasswordTransformationMethod.getInstance()
        })

        // A widget colour of 0 from ThemeSingleton falls back to colorPrimaryDark for both field
        // tints.
        val widgetColor = ThemeSingleton.get().widgetColor
        MDTintHelper.setTint(userInput!!,
                if (widgetColor == 0) ContextCompat.getColor(ctx, R.color.colorPrimaryDark) else widgetColor)
        MDTintHelper.setTint(companyInput!!,
                if (widgetColor == 0) ContextCompat.getColor(ctx, R.color.colorPrimaryDark) else widgetColor)

        dialog.show()
        // Runs after show, so the button starts disabled whatever state show left it in.
        positiveAction.setEnabled(false) // disabled by default
    }

    /**
     * Automatic login from onResume, which reuses whatever credentials the form holds.
     */
    private fun normalProcedure() {


        // if this is from auto login and have message section dont do anything
        val message = intent.getStringExtra("message")
        // A non-empty "message" extra in the launching intent means this screen was opened to show
        // a message, so auto login is skipped.
        if (message == null || message.isEmpty()) {
        } else {
            progressBar2.visibility = View.GONE
            return
        }

        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
        val comp = prefs.getString("cre_company", user.glorysky)

        // Only tries auto login when a company was stored; otherwise it just hides the progress
        // bar.
        if (comp.isNotEmpty()) {
            // Login auto login form

            try {
                goLoginFirebase(user.glorysky, editTextUser.text.toString(), editTextPassword.text.toString())
            } catch (e: Exception) {
                        Toast.makeText(this,e.localizedMessage, Toast.LENGTH_SHORT).show()

            }
        } else {
            progressBar2.visibility = View.GONE
        }

    }

    /**
     * Runs on every return to the screen, so an already logged-in user is signed in again and the
     * retry budget starts again at 30.
     */
    override fun onResume() {
        super.onResume()

        println("BPM on resume *******")

        // All later Firebase calls on this screen use this instance.
        mAuth = FirebaseAuth.getInstance()


        val appLang = getSharedPreferences(packageName, Context.MODE_PRIVATE).getString("app_language", "tw")

        // The key comes from User.loginKey, and a true value triggers normalProcedure.
        val isLogged = getSharedPreferences(packageName, Context.MODE_PRIVATE).getBoolean(user.loginKey, false)
        Log.d("BPM isLogged", "isLogged :" + isLogged)

        if (isLogged) {
            normalProcedure()
        }

        retry = 30
    }

    override fun handleLogoutSuccess() {
        super.handleLogoutSuccess()
        Toast.makeText(this, R.string.logout, Toast.LENGTH_SHORT).show()
        println("go this ")
    }

    /**
     * A failed logout closes this screen.
     */
    override fun handleLogoutFailed() {
        super.handleLogoutFailed()
        finish()
    }

    // API Section

    private fun goLoginFirebase(comp:String, email:String, password:String){

        // Locks the buttons and spinner and shows progress; every validation failure below undoes
        // this before returning.
        interrupted = false
        btnForget.isEnabled = false
        btnLogin.isEnabled = false
        spinner.isEnabled = false
        progressBar2.visibility = View.VISIBLE
        // The comp argument is the company value; all three inputs are trimmed before checking.
        val uid = comp.trim()
        val email = email.trim()
        val pwd = password.trim()

        if (uid.isEmpty()) {

            Toast.makeText(this, getString(R.string.filter_client_company) + " " + getString(R.string.error_field_required), Toast.LENGTH_SHORT).show()
            btnForget.isEnabled = true
            btnLogin.isEnabled = true
            spinner.isEnabled = true
            progressBar2.visibility = View.GONE
            return
        }
        if (email.isEmpty()) {

            Toast.makeText(this, getString(R.string.prompt_email) + " " + getString(R.string.error_field_required), Toast.LENGTH_SHORT).show()
            btnForget.isEnabled = true
            btnLogin.isEnabled = true
            spinner.isEnabled = true
            progressBar2.visibility = View.GONE
            return
        }

        if (pwd.isEmpty()) {

            Toast.makeText(this, getString(R.string.prompt_password) + " " + getString(R.string.error_field_required), Toast.LENGTH_SHORT).show()
            btnForget.isEnabled = true
            btnLogin.isEnabled = true
            spinner.isEnabled = true
            progressBar2.visibility = View.GONE
            return
        }
        // Passwords shorter than 6 characters are rejected before any network call.
        if (pwd.length < 6) {
            val txt = getString(R.string.error_invalid_password)
            Toast.makeText(this, txt, Toast.LENGTH_SHORT).show()
            btnForget.isEnabled = true
            btnLogin.isEnabled = true
            spinner.isEnabled = true
            progressBar2.visibility = View.GONE
            return
        }


        var useremail = ""

        // A login name that AppUtil accepts as an email is used as is; otherwise a Firebase
        // address is built from company, an underscore and the name, e.g. company "A1" and name
        // "bob" give "A1_bob" plus the fixed domain.
        if(AppUtil.isEmailValid(email ) ){
            useremail = email
        }else{
            useremail = uid + "_" +email + "@gmail.com"
        }

        // Firebase success leads to the backend login with the typed name rather than the built
        // address; the listener is bound to this activity.
        mAuth!!.signInWithEmailAndPassword(useremail, pwd)
                .addOnCompleteListener(this) { task ->

                    if (task.isSuccessful) {
                        goLogin(user.glorysky, email, pwd)
                    } else {

                        // A failure whose message contains "no user record" creates the Firebase
                        // account with the same address and password; any other failure unlocks
                        // the form and shows login_fail.
                        if (task.exception?.message!!.contains("no user record")){
                            createNewAccount(useremail, pwd)
                        }else{
                            btnForget.isEnabled = true
                            btnLogin.isEnabled = true
                            spinner.isEnabled = true
                            progressBar2.visibility = View.GONE
                            Toast.makeText(this,R.string.login_fail, Toast.LENGTH_SHORT).show()
                        }

                    }
                }
    }

    /**
     * Posts company, login name and device type to the reset endpoint; the result is only reported
     * by toasts, and the form controls are left as they are.
     */
    fun forgetPassword(comp: String, email:String) {

        interrupted = false

        val jsonData = JSONObject()
        jsonData.put("company_id", comp)
        jsonData.put("login_name", email)
        jsonData.put("device_type", "Android")

        (resources.getString(R.string.api) + resources.getString(R.string.call_forget_password)).httpPost().body(jsonData.toString())
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            val ex = result.error
                            Log.e("api error", ex.localizedMessage)

                            // Only HTTP 500, 503 and 511 produce a "server unreachable" toast;
                            // other failures are only logged.
                            if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {
                                Toast.makeText(
                                        this@GlorySkyLogin,
                                        R.string.server_unreach,
                                        Toast.LENGTH_SHORT)
                                        .show()
                            }
                        }
                        is Result.Success -> {
                            val value = result.get()
                            Log.d("api success", value.toString())
                            val message = value.obj()

                            if (message.has("request_status")) {

                                // request_status "Y" means the request was accepted; any other
                                // value shows the failure toast, and a response without the key
                                // shows nothing.
                                if (message.get("request_status").toString() == "Y") {
                                    Toast.makeText(this@GlorySkyLogin, R.string.request_password_success, Toast.LENGTH_SHORT).show()
                                }else{
                                    Toast.makeText(this@GlorySkyLogin, R.string.request_password_fail, Toast.LENGTH_SHORT).show()
                                }

                            }
                        }
                    }
                }
    }

    /**
     * Backend login; it also stores comp and email on the shared User, which getMenu later reads
     * for its request body and cache key.
     */
    protected fun goLogin(comp: String, email: String, password: String) {

        // The !! makes this throw when no Firebase instance token is available yet.
        firebaseUserToken = FirebaseInstanceId.getInstance().token!!

        Log.d("token X ", "received")


        val jsonData = JSONObject()
        // The company sent is always user.glorysky, not the comp parameter.
        jsonData.put("company_id", user.glorysky)
        jsonData.put("login_name", email)
        jsonData.put("login_password", password)
        jsonData.put("token", firebaseUserToken)

        user.compId = comp
        user.email = email

        (resources.getString(R.string.api) + resources.getString(R.string.call_login)).httpPost().body(jsonData.toString())
                .timeout(10000)
                .timeoutRead(50000)
                .responseJson { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            val ex = result.error
                            Log.e("api error", ex.localizedMessage)

                            // Failures retry until retry hits 0: starting at 30 that is 31
                            // attempts, after which the form unlocks and an error toast shows.
                            if (retry == 0) {

                                btnForget.isEnabled = true
                                btnLogin.isEnabled = true
                                spinner.isEnabled = true
                                progressBar2.visibility = View.GONE

                                if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {

                                    Toast.makeText(this@GlorySkyLogin, R.string.server_unreach, Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(this@GlorySkyLogin, ex.localizedMessage, Toast.LENGTH_SHORT).show()
                                }
                            } else {
                                // The new request is queued before the decrement, and its callback
                                // runs on a later response.
                                goLogin(comp, email, password)
                                retry -= 1
                            }
                        }
                        is Result.Success -> {
                            val message = result.get().obj()
                            if (message.has("login_status")) {

                                if (message.get("login_status") != null) {

                                    println("user json "+message.toString())

                                    loginStatus = message.get("login_status").toString()
                                    Log.d("api loginStatus", message.toString())

                                    // On "Y" the User is filled from the response and the
                                    // credentials and login flag are written to app-private
                                    // preferences, each both through commit, which writes before
                                    // returning, and through apply.
                                    if (loginStatus == "Y") {

                                        // Save user info
                                        user.setAllFromJson(message)

                                        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)
                                        prefs.edit().putString("cre_company", user.glorysky).commit()
                                        prefs.edit().putString("cre_company", user.glorysky).apply()
                                        prefs.edit().putString("cre_email", email).commit()
                                        prefs.edit().putString("cre_email", email).apply()
                                        prefs.edit().putString("cre_password", password).commit()
                                        prefs.edit().putString("cre_password", password).apply()
                                        // Save login status
                                        prefs.edit().putBoolean("login", true).commit()
                                        prefs.edit().putBoolean("login", true).apply()
                                        btnForget.isEnabled = true
                                        btnLogin.isEnabled = true
                                        spinner.isEnabled = true

                                        // Resets the budget, so all menu fetches of this login
                                        // share a fresh 30 retries.
                                        retry = 30   // reset for next use

                                        // Blanks the old en, tw and cn menu caches before new
                                        // menus are fetched.
                                        clearCache()  // refresh new menu

                                        println("menu fetch new")
                                        // menuCount starts at the array size, so getMenu fetches
                                        // from the last code back to the first.
                                        val languageArray = this@GlorySkyLogin.resources.getStringArray(R.array.lang_code)
                                        menuCount = languageArray.size
                                        getMenu(languageArray)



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
                    }
                }
    }
    
    /**
     * Fetches the menu for languageArray[menuCount - 1], e.g. with three codes it asks for index
     * 2, then 1, then 0, starting MainActivity after the third one is handled.
     */
    private fun getMenu(languageArray: Array<String>) {

        try {

            val language = languageArray[menuCount-1]
            val jsonData = JSONObject()
            jsonData.put("company_id", user.compId)
            jsonData.put("login_name", user.email)
            jsonData.put("language", language)

            (resources.getString(R.string.api) + resources.getString(R.string.call_menu)).httpPost()
                    .body(jsonData.toString())
                    .timeout(15000)
                    .responseJson { request, response, result ->
                        Log.d("api request", request.toString())
                        when (result) {
                            is Result.Failure -> {
                                val ex = result.error

                                Log.e("api error", ex.localizedMessage)

                                // Uses the shared retry budget; once it is used up a toast shows
                                // and the activity finishes.
                                if (retry == 0) {

                                    if (ex.response.statusCode == 503 || ex.response.statusCode == 500 || ex.response.statusCode == 511) {

                                        Toast.makeText(this@GlorySkyLogin, R.string.server_unreach, Toast.LENGTH_SHORT).show()
                                    } else {
                                        Toast.makeText(this@GlorySkyLogin, ex.localizedMessage, Toast.LENGTH_SHORT).show()
                                    }

                                    finish()

                                } else {
                                    // Retries the same language, since menuCount only drops after
                                    // a success.
                                    getMenu(languageArray)
                                    retry -= 1
                                }
                            }
                            is Result.Success -> {
                                val data = result.get()

                                // An empty JSON object skips caching, but the language still
                                // counts as done below.
                                if (data.obj().length() > 0) { // Data exist

                                    val menuToText = AppUtil.decode(data.obj().toString())

                                    val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)

                                    // When AppUtil.decode gives null or empty text, the same
                                    // language is requested again without touching retry or
                                    // menuCount.
                                    if (menuToText != null && menuToText.isNotEmpty()) {

                                        // Cache key format is
                                        // compId-email-update_version-language_menu, e.g.
                                        // "A1-bob-3-en_menu", matching the keys clearCache blanks.
                                        user.menuCacheKey =
                                                user.compId + "-" + user.email + "-" + user.update_version + "-" + language + "_menu"

                                        println("user.menuCacheKey "+user.menuCacheKey)

                                        prefs.edit().putString(user.menuCacheKey, menuToText).commit()
                                        prefs.edit().putString(user.menuCacheKey, menuToText).apply()

                                    } else {
                                        // if text is null
                                        getMenu(languageArray)
                                        return@responseJson
                                    }

                                } // An empty response caches nothing for this language

                                    // Every handled response, cached or empty, moves on to the
                                    // next language.
                                    menuCount -= 1

                                    // When Back interrupted the login, the remaining fetches stop
                                    // and the caches are blanked again.
                                    if ( !interrupted) {

                                        // Zero means every language has been handled, so the main
                                        // screen opens; this activity itself stays in the back
                                        // stack.
                                        if (menuCount == 0){

                                            val intent = Intent(this@GlorySkyLogin, MainActivity::class.java)
                                            startActivity(intent)

                                        }else {

                                            getMenu(languageArray)
                                        }

                                    } else {  //delete if back interrupt the request
                                        clearCache()
                                    }
                            }
                        }
                    }
        } catch (ex: Exception) {
            return
        }
    }

    /**
     * Shared failure path for a backend login whose response lacks a "Y" login_status; it unlocks
     * the form and shows the toast only when the user did not cancel with Back.
     */
    private fun loginFailDisplay() {
        btnForget.isEnabled = true
        btnLogin.isEnabled = true
        spinner.isEnabled = true
        progressBar2.visibility = View.GONE

        if (!interrupted) {
            Toast.makeText(this@GlorySkyLogin, R.string.login_fail, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Writes empty strings to the menu cache keys for en, tw and cn, built from the current User
     * values, so it only clears caches for those three codes.
     */
    private fun clearCache() {

        val prefs = getSharedPreferences(packageName, Context.MODE_PRIVATE)

        // The format must match the key built in getMenu, or stale menus would survive.
        val enKey = user.compId  + "-" + user.email + "-" + user.update_version + "-en_menu"
        val twKey = user.compId  + "-" + user.email + "-" + user.update_version + "-tw_menu"
        val cnKey = user.compId  + "-" + user.email + "-" + user.update_version + "-cn_menu"

        println("enKey "+enKey)
        println("twKey "+twKey)
        println("cnKey "+cnKey)
        prefs.edit().putString(enKey, "").apply()
        prefs.edit().putString(twKey, "").apply()
        prefs.edit().putString(cnKey, "").apply()
    }

    /**
     * Creates the Firebase account for the address built in goLoginFirebase, then goes straight to
     * the backend login with the trimmed form fields.
     */
    private fun createNewAccount(email: String, password: String) {
        mAuth!!.createUserWithEmailAndPassword(email, password)
                .addOnCompleteListener(this, { task ->
                    if (task.isSuccessful) {
                        // Account created, log in with the new user
                        Log.d("firebase auth", "createUserWithEmail:success")
                        val user = mAuth!!.getCurrentUser()

                        // The account uid stored here is replaced by the instance token as soon as
                        // goLogin starts.
                        firebaseUserToken = user!!.uid
                        goLogin(this@GlorySkyLogin.user.glorysky, editTextUser.text.toString().trim(), editTextPassword.text.toString().trim())


                    } else {
                        // If account creation fails, display a message to the user.
                        Log.d("firebase auth", "createUserWithEmail:failure", task.exception)
                        Toast.makeText(this@GlorySkyLogin, "Authentication failed.", Toast.LENGTH_SHORT).show()

                    }
                })
    }


}
