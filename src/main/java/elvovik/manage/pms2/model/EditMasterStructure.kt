/*
 * Holds one record from a JSON response with every property typed as a string, and the nested
 * Deserializer lets a Fuel request turn a JSON array body into an array of these records through
 * Gson.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor, so Gson
 * leaves keys absent from the JSON as empty strings.
 */
data class EditMasterStructure(
    var max_size: String = "",
    var seq: String = "",
    var use_basic_search: String = "",
    var use_adv_search: String = "",
    var prikey_flag: String = "",
    var required: String = "",
    var setup_flag: String = "",
    var company_id: String = "",
    var columns: String = "",
    var column_name: String = "",
    var col_description: String = "",
    var page_id: String = "",
    var dropdown_list: String = "",
    var iframe_height: String = "",
    var padding_string: String = "",
    var precision: String = "",
    var column_type: String = "",
    var padding_type: String = "",
    var enabled_range: String = "",
    var open_link_in: String = "",
    var rows: String = "",
    var default_value: String = "",
    var tablename: String = "",
    var general_url: String = "",
    var html: String = "",
    var max_value: String = "",
    var min_value: String = "",
    var match_key: String = ""
){
    class Deserializer : ResponseDeserializable<Array<EditMasterStructure>>{
        override fun deserialize(content: String): Array<EditMasterStructure>? {
            // Malformed JSON makes Gson throw a JsonSyntaxException rather than return null.
            return Gson().fromJson(content, Array<EditMasterStructure>::class.java)
        }
    }
}
