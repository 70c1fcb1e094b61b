/*
 * Keeps the chosen app language in default shared preferences and applies it to a context.
 * setLocale stores the code, sets the JVM default locale and returns a context using it. From
 * Android N it does this through createConfigurationContext; before N it updates the resources in
 * place. onAttach and getLanguage read the stored code and fall back to the device language. Codes
 * "za" and "zh" map to Simplified and Traditional Chinese, and getLang turns the stored code into
 * "cn", "tw" or "en".
 */
package elvovik.manage.pms2.backend

import android.annotation.TargetApi
import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import android.preference.PreferenceManager
import android.util.Log

import java.util.Locale

import kotlin.text.contains

object LocaleHelper {

    /**
     * The preference key; BaseActivity reads the same key.
     */
    val SELECTED_LANGUAGE: String = "Locale.Helper.Selected.Language"

    fun onAttach(context: Context): Context {
        val lang: String = Locale.getDefault().language
        // setLocale writes the value back, so on the first attach with nothing stored, the device
        // language becomes the stored choice.
        return setLocale(context, getPersistedData(context, lang))
    }

    fun onAttach(context: Context, defaultLanguage: String): Context {
        val lang = getPersistedData(context, defaultLanguage)
        return setLocale(context, lang)
    }

    /**
     * For example, "zh" with default country SG gives "cn", "zh" with TW gives "tw", "za" gives
     * "cn" and "fr" gives "en". After setLocale("zh") the default locale is zh_TW, so the result
     * is "tw".
     */
    fun getLang(ctx:Context): String {
        var locale: String? = getLanguage(ctx)
        Log.d("language ",locale)

        var res = "tw"
        // Null is returned only when null itself was stored, and that case throws
        // NullPointerException.
        if (locale != null) {
            if (locale.contains("zh")) {
                res = if (Locale.getDefault().country
                                .equals("CN") || Locale.getDefault().country
                                .equals("MO") || Locale.getDefault().country.equals("SG")
                ) "cn" else "tw"
            } else if (locale.contains("za")) {
                res = "cn"
            } else {
                res = "en"
            }
        }else{
            throw NullPointerException()
        }

        return res
    }

    fun getLanguage(context: Context): String? {
        val lang: String = Locale.getDefault().language
        return getPersistedData(context, lang)
    }

    fun setLocale(context: Context, language: String?): Context {
        println("set locale = $language")
        // Every call rewrites the stored choice, including the calls made through onAttach.
        persist(context, language)

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) updateResources(context, language) else updateResourcesLegacy(context, language)
    }

    private fun getPersistedData(context: Context, defaultLanguage: String): String? {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)

        return preferences.getString(SELECTED_LANGUAGE, defaultLanguage)
    }

    private fun persist(context: Context, language: String?) {
        val preferences: SharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
        val editor: SharedPreferences.Editor = preferences.edit()

        editor.putString(SELECTED_LANGUAGE, language)
        editor.apply()
    }

    @TargetApi(Build.VERSION_CODES.N)
    private fun updateResources(context: Context, language: String?): Context {
        val locale = Locale(language)
        var locale_t:Locale? = locale

        // Other codes get a language-only locale, for example "en" becomes Locale("en").
        if(language == "za"){
            locale_t = Locale.SIMPLIFIED_CHINESE
        }

        if(language == "zh"){
            locale_t = Locale.TRADITIONAL_CHINESE
        }
        println("locale $locale_t")
        // This changes the process-wide default that getLang and getLanguage read afterwards.
        Locale.setDefault(locale_t)

        val configuration: Configuration = context.resources.configuration
        configuration.setLocale(locale_t)
        configuration.setLayoutDirection(locale_t)

        return context.createConfigurationContext(configuration)
    }

    private fun updateResourcesLegacy(context: Context, language: String?): Context {
        val locale = Locale(language)
        var locale_t:Locale? = locale

        if(language == "za"){
            locale_t = Locale.SIMPLIFIED_CHINESE
        }

        if(language == "zh"){
            locale_t = Locale.TRADITIONAL_CHINESE
        }
        println("locale $locale_t")
        Locale.setDefault(locale_t)

        val resources: Resources = context.resources

        val configuration: Configuration = resources.configuration
        configuration.locale = locale_t

        // setLayoutDirection exists only from API 17, so older devices keep their layout
        // direction.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.setLayoutDirection(locale_t)
        }

        // This updates the context's Resources in place, which is why the same context is
        // returned.
        resources.updateConfiguration(configuration, resources.displayMetrics)

        return context
    }
}
