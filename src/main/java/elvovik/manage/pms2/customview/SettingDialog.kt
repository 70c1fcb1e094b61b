/*
 * Builds the settings dialog, which shows the app version and a language spinner, and handles
 * changes to the chosen language. Picking a language saves it to the default preferences, applies
 * it through LocaleHelper, rebuilds the menu keys on the shared User singleton and restarts the
 * current Activity so the new locale takes effect. A private helper posts to the menu service,
 * stores the decoded reply under the menu cache key and then restarts the Activity in the same
 * way.
 */
package elvovik.manage.pms2.customview

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.preference.PreferenceManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewTreeObserver
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import android.widget.TextView

import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.json.responseJson
import com.orhanobut.dialogplus.DialogPlus
import com.orhanobut.dialogplus.OnClickListener
import com.orhanobut.dialogplus.ViewHolder

import org.json.JSONObject

import elvovik.manage.pms2.R
import elvovik.manage.pms2.SubPageList
import elvovik.manage.pms2.backend.LocaleHelper
import elvovik.manage.pms2.backend.User

class SettingDialog {
    companion object {
        /**
         * Shared singleton: the language handler writes its menuVersionKey and menuCacheKey, and
         * getMenu stores its reply under menuCacheKey.
         */
        private val user = User.instance
        /**
         * Returns the dialog without showing it, so the caller must show it. The layout must
         * contain a TextView with id version and a Spinner with id spinner2. The dialog sits at
         * the top for dialog_settings and at the bottom for any other layout.
         */
        fun getDialog(ctx: Context, clickListener: OnClickListener, layoutResource: Int): DialogPlus {
            println("get dialog = " + LocaleHelper.getLang(ctx))
            println(ctx.resources.configuration)
            println("resource = " + ctx.resources.getString(R.string.cancel))
            println(ctx.resources.configuration.locale)
            val inflater = LayoutInflater.from(ctx)
            val holder = ViewHolder(inflater.inflate(layoutResource, null))
            val dialog = DialogPlus.newDialog(ctx).setInAnimation(R.anim.translate_in).setOutAnimation(R.anim.translate_out)
                    .setGravity(if (layoutResource == R.layout.dialog_settings) Gravity.TOP else Gravity.BOTTOM)
                    .setCancelable(true)
                    .setContentHolder(holder).setOnClickListener(clickListener).setExpanded(true).create()
            try {
                val pInfo = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
                val versionCode = pInfo.versionCode
                val versionName = pInfo.versionName
                // For example, versionName 1.2 with versionCode 7 shows "V 1.2 (7)".
                holder.inflatedView.findViewById<TextView>(R.id.version).text = "V $versionName ($versionCode)"

            } catch (e: PackageManager.NameNotFoundException) {
                e.printStackTrace()
            }

            val spinner = holder.inflatedView.findViewById<View>(R.id.spinner2) as Spinner

            // Index 0 holds the select-language prompt, so each language entry sits one place
            // later than in R.array.language. This is why the handler works from pos - 1.
            var list = ArrayList<String>()
            val first = ctx.resources.getString(R.string.select_lang)
            list.add(first)
            list.addAll(ctx.resources.getStringArray(R.array.language))
            val adapter = ArrayAdapter<String>(spinner.popupContext,
                    android.R.layout.simple_spinner_item, list)
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            spinner.adapter = adapter

            // Falls back to "tw" when no language has been stored yet.
            val selectedlang = PreferenceManager.getDefaultSharedPreferences(ctx).getString(LocaleHelper.SELECTED_LANGUAGE, "tw")
            var langText = ctx.resources.getString(R.string.select_lang)
            val languageMap = user.languageMap
            // Keeps only the entry whose key equals the stored code. If there is none, langText
            // stays as the prompt text.
            val findLang = languageMap.filterKeys {
                it == selectedlang
            }
            langText = findLang.entries.firstOrNull()?.value ?: langText

            // Runs on every layout pass. Each time it restyles the selected view and sets its text
            // to the stored language label, so the label stays visible even though position 0 is
            // selected.
            spinner.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {
                    (spinner.getSelectedView() as TextView).also {
                        it.setTextColor(Color.BLACK)
                        it.setGravity(Gravity.CENTER)
                        it.text = langText
                    }
                }
            })
            spinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
                // Spinner also reports the initial position 0 after layout. The pos > 0 guard
                // keeps that report, and a pick of the prompt, from saving anything or restarting.
                override fun onItemSelected(parent: AdapterView<*>, view: View, pos: Int, id: Long) {
                    // An item was selected. You can retrieve the selected item using
                    // parent.getItemAtPosition(pos)
                    print("position :${pos}")
                    if (pos > 0) {
                        var lang = ""
                        var sLang = ""
                        // Position 1 gives en/en, position 2 gives zh/tw and position 3 gives
                        // za/cn. lang goes to LocaleHelper, while sLang is stored and becomes part
                        // of the menu keys.
                        when (pos - 1) {
                            0 -> {
                                lang = "en"
                                sLang = "en"
                            }
                            1 -> {
                                lang = "zh"
                                sLang = "tw"
                            }
                            2 -> {
                                lang = "za"
                                sLang = "cn"
                            }
                        }
                        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString(LocaleHelper.SELECTED_LANGUAGE, sLang).apply()
                        LocaleHelper.setLocale(ctx, lang)
                        //update menu manualy
                        user.menuVersionKey = "${user.compId}-${user.email}-${user.update_version}-${sLang}"
                        user.menuCacheKey = "${user.menuVersionKey}_menu"
                        // Keeps a reference so the class is still at hand once the Activity is
                        // finished.
                        val refresh = ctx
                        println(" ctx .javaClass :${ctx.javaClass}")
                        println(" refresh.javaClass :${refresh.javaClass}")
                        (ctx as Activity).finish()
                        (ctx as Activity).overridePendingTransition(0, 0)
                        // Only SubPageList is restarted with the fromSubMenu=Y extra.
                        if (refresh.javaClass == SubPageList::class.java)
                            (ctx as Activity).startActivity(Intent(ctx, refresh::class.java).putExtra("fromSubMenu", "Y").setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        else
                            (ctx as Activity).startActivity(Intent(ctx, refresh.javaClass).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                        (ctx as Activity).overridePendingTransition(0, 0)
                    }
                }

                // Does nothing beyond reading the current language.
                override fun onNothingSelected(parent: AdapterView<*>?) {
                    // Another interface callback
                    LocaleHelper.getLang(ctx)
                }
            }
            return dialog
        }

        /**
         * Counts down once per failed menu request until it reaches 0. Nothing here resets it.
         */
        var retry = 3
        /**
         * Sends the company id, login name and current language as JSON to the api plus call_menu
         * URL, with a 15 second timeout. The reply is handled asynchronously in the callback.
         */
        private fun getMenu(ctx: Activity) {
            try {
                //call services 取得menu json.obj
                var jsonObj = JSONObject()
                jsonObj.put("company_id", user.compId)
                jsonObj.put("login_name", user.email)
                jsonObj.put("language", LocaleHelper.getLang(ctx))
                val json = jsonObj.toString()
                Fuel.post(ctx.resources.getString(R.string.api) + ctx.resources.getString(R.string.call_menu))
                        .body(json).timeout(15000).responseJson { request, _, result ->
                            Log.d("api request", request.toString())
                            when (result) {
                                is com.github.kittinunf.result.Result.Success -> {

                                    // An empty JSON object skips both the cache write and the
                                    // restart.
                                    if (result.value.obj()!!.length() > 0) {
                                        //decode
                                        var menuStr = elvovik.manage.pms2.utils.AppUtil.decode(result.value.obj().toString())

                                        // Uses the private preferences file named after the
                                        // package, so each company, user, version and language
                                        // gets its own cached menu entry.
                                        val preferences = ctx.getSharedPreferences(ctx.packageName, Activity.MODE_PRIVATE)
                                        preferences.edit().putString(user.menuCacheKey, menuStr).commit()
                                        preferences.edit().putString(user.menuCacheKey, menuStr).apply()
                                        val refresh = ctx
                                        // Restarts the same Activity class with no transition so
                                        // that it reads the new cached menu.
                                        ctx.finish()
                                        ctx.overridePendingTransition(0, 0)
                                        ctx.startActivity(Intent(ctx, refresh::class.java).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                                        ctx.overridePendingTransition(0, 0)
                                    }
                                }
                                is com.github.kittinunf.result.Result.Failure -> {
                                    // Logs the error and lowers retry, but no new request is sent
                                    // from here.
                                    Log.e("api error", result.error.localizedMessage)
                                    if (retry > 0) {
                                        retry--
                                    }
                                }
                            }

                        }
            } catch (e: Exception) {
            }
        }

    }

}
