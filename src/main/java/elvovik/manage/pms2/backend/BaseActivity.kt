/*
 * Gives activities the stored app language and a server logout. attachBaseContext applies the
 * saved language before the activity's resources load. logout posts the company id and login name
 * of the shared User.instance as JSON to the API. On a "Y" reply it clears the login flag in the
 * package-named preferences and calls handleLogoutSuccess; any other value calls
 * handleLogoutFailed. Subclasses react through those two hooks.
 */
package elvovik.manage.pms2.backend

import android.app.Activity
import android.content.Context
import android.preference.PreferenceManager
import android.util.Log
import android.widget.Toast

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.extensions.cUrlString
import com.github.kittinunf.fuel.json.responseJson
import com.github.kittinunf.result.Result

import org.json.JSONObject

import java.util.Locale

import elvovik.manage.pms2.R

open class BaseActivity : Activity() {

    private var ctx:Context? = null
    /**
     * The shared singleton; logout reads its compId, email and loginKey.
     */
    private val user : User = User.instance
    private val SELECTED_LANGUAGE : String = LocaleHelper.SELECTED_LANGUAGE

    override fun onDestroy() {
        super.onDestroy()
    }

    override fun attachBaseContext(base: Context) {
        println("attach base $base")
        // The stored language has to be applied before super.attachBaseContext, so that this
        // activity's resources resolve in that locale. With none stored, the device's language is.
        var sp = PreferenceManager.getDefaultSharedPreferences(base)
        var defaultLanguage: String? = sp.getString(SELECTED_LANGUAGE, Locale.getDefault().language)
        LocaleHelper.setLocale(base, defaultLanguage)
        // onAttach reads the language back from the same default preferences that setLocale just
        // wrote, so the wrapped context gets the same locale.
        super.attachBaseContext(LocaleHelper.onAttach(base))
    }

    fun logout(){
        println("logout")

        var para = JSONObject()
        para.put("company_id",user.compId)
        para.put("login_name",user.email)

        // The URL joins two string resources, the API base and the logout path.
        val url = resources.getString(R.string.api) + resources.getString(R.string.call_logout)


        // The request runs asynchronously, so logout returns before any reply. Subclasses learn
        // the outcome only through the two hooks below.
        Fuel.post(url).body(para.toString()).responseJson{ request, response, result ->
            Log.d("api request",request.toString())
            Log.d("api request curl",request.cUrlString())
            Log.d("api url",url)
            when(result){
                is Result.Success -> {
                    var json:JSONObject = result.value.obj()
                    println("result = $result")
                    if(json.get("isLogoutSuccess") != null){
                        var isLogoutSuccess = json.get("isLogoutSuccess").toString()
                        Log.d("api success",json.toString())
                        // Only the exact string "Y" counts as success; any other value, such as
                        // "N", goes to handleLogoutFailed.
                        if(isLogoutSuccess == "Y") {
                            var t: Toast = Toast.makeText(
                                    this@BaseActivity,
                                    R.string.logout,
                                    Toast.LENGTH_SHORT
                            )
                            t.show()
                            t.show()
                            // The login flag is cleared before handleLogoutSuccess, so a subclass
                            // that navigates away already finds the user logged out.
                            setLogout()
                            handleLogoutSuccess()
                        }else{
                            handleLogoutFailed()
                        }
                    }
                }
                is Result.Failure -> {

                    Log.e("api error",result.error.toString())
                    Log.e("api error",result.error.localizedMessage)
                    // Only status 500, 503 or 511 clears the login flag and closes the activity.
                    // Any other failure is just logged, and neither hook is called on a failed
                    // request.
                    if(result.error.response.statusCode == 503 || result.error.response.statusCode == 500 || result.error.response.statusCode == 511){
                        var t: Toast = Toast.makeText(
                                this@BaseActivity,
                                R.string.server_unreach,
                                Toast.LENGTH_SHORT
                        )
                        t.show()
                        t.show()
                        setLogout()
                        finish()
                    }

                }
            }

        }
    }

    /**
     * Stores false under user.loginKey in the private preferences file named after the package.
     */
    private fun setLogout(){
        val sharedPreferences = this.getSharedPreferences(this.packageName, Context.MODE_PRIVATE)
        sharedPreferences.edit().putBoolean(user.loginKey, false).commit()
        sharedPreferences.edit().putBoolean(user.loginKey, false).apply()

    }

    /**
     * Does nothing by default. It runs when the server replies with an isLogoutSuccess other than
     * "Y", but not when the HTTP request fails.
     */
    open fun handleLogoutFailed(){

    }

    /**
     * Does nothing by default. It runs after the toast is shown and the login flag is cleared.
     */
    open fun handleLogoutSuccess(){

    }
}
