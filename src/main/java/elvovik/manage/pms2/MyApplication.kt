/*
 * Sets the resource locale when the process starts, before Application.onCreate runs. The language
 * code is read from default shared preferences under LocaleHelper.SELECTED_LANGUAGE, with the
 * device language as the default value. An empty code falls back to the default locale.
 */
package elvovik.manage.pms2

import android.app.Application
import android.content.Context
import android.content.res.Configuration
import android.preference.PreferenceManager
import android.text.TextUtils

import java.util.Locale

import elvovik.manage.pms2.backend.LocaleHelper

class MyApplication : Application() {
    override fun onCreate() {
        updateLanguage(this)
        super.onCreate()
    }

    fun updateLanguage(ctx: Context) {
        val preferences = PreferenceManager.getDefaultSharedPreferences(ctx)
        val language = preferences.getString(LocaleHelper.SELECTED_LANGUAGE, Locale.getDefault().language)!!
        updateLanguage(ctx, language)
    }

    fun updateLanguage(ctx: Context, lang : String) {
        val cfg = Configuration()
        if (!TextUtils.isEmpty(lang))
            cfg.locale = Locale(lang)
        else cfg.locale = Locale.getDefault()

        ctx.resources.updateConfiguration(cfg, null)
    }
}
