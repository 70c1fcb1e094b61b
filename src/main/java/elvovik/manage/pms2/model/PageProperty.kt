/*
 * Maps each element of a JSON array response onto thirteen string fields that default to empty,
 * with a nested Deserializer that lets Fuel parse the body through Gson.
 */
package elvovik.manage.pms2.model

import com.google.gson.Gson
import com.github.kittinunf.fuel.core.ResponseDeserializable

/**
 * Flags and seq_no are Strings too, so callers must convert or compare them as text.
 */
data class PageProperty(var active: String = "",
                          var details_info_flag: String = "",
						  var share_table: String = "",
                          var pdf_button_show: String = "",
                          var external_flag: String = "",
                          var seq_no: String = "",
                          var company_id: String = "",
                          var language_sel: String = "",
                          var support_flag: String = "",
                          var tablename: String = "",
                          var description: String = "",
                          var external_link: String = "",
                          var page_id: String = ""
) {
    class Deserializer : ResponseDeserializable<Array<PageProperty>> {
        /**
         * Gson throws if the body is not a JSON array.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Array<PageProperty>::class.java)
    }
}
