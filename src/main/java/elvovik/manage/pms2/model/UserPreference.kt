/*
 * Holds one user's preference settings as strings and builds them from a JSON response body, with
 * Gson doing the parsing through a nested Fuel deserializer.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Every parameter has a default, so Gson can use the no-argument constructor, and JSON keys that
 * are absent stay as empty strings.
 */
data class UserPreference(
    var user_app_receive: String = "",
    var user_email_receive: String = "",
    var activeCom: String = "",
    var sub_company_flag: String = "",
    var dashboard_use_flag: String = "",
    var user_font_size: String = "",
    var user_no_per_load: String = "",
    var sub_company_desc: String = "",
    var security_cd: String = "",
    var sub_company_id: String = "",
    var admin_flag: String = "",
    var system_name: String = "",
    var company_type: String = "",
    var loading_color: String = "",
    var security_desc: String = ""
) {
    class Deserializer : ResponseDeserializable<UserPreference> {
        /**
         * Empty content yields null, while malformed JSON throws a Gson exception.
         */
        override fun deserialize(content: String): UserPreference? = Gson().fromJson(content, UserPreference::class.java)
    }
}
