/*
 * Holds one column definition of a list page, with every attribute kept as a String that defaults
 * to empty. A nested Fuel deserializer uses Gson to turn a JSON array response body into an array
 * of these definitions.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Because every parameter has a default, Kotlin also generates a no-argument constructor, which
 * Gson uses, so any key missing from the JSON keeps its "" default.
 */
data class ListStructure(
    var max_size: String = "",
    var seq: String = "",
    var use_basic_search: String = "",
    var use_adv_search: String = "",
    var prikey_flag: String = "",
    var required: String = "",
    var setup_flag: String = "",
    var company_id: String = "",
    var columns: String = "",
    var list_column_width: String = "",
    var link_more_para: String = "",
    var link_page_id: String = "",
    var link_file_type: String = "",
    var size_limit_mb: String = "",
    var file_type: String = "",
    var column_name: String = "",
    var col_description:String = "",
    var page_id: String = "",
    var dropdown_list: String = "",
    var isHidden: String = "",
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
    var match_key: String = "",
    var master_page_id: String = "") {
    /**
     * Pass this to Fuel's responseObject so that a response body is parsed as a whole array of
     * definitions.
     */
    class Deserializer : ResponseDeserializable<Array<ListStructure>> {
        override fun deserialize(content: String): Array<ListStructure>? {
            // The body must be a top-level JSON array. Empty content yields null, and a single
            // object makes Gson throw.
            return Gson().fromJson(content, Array<ListStructure>::class.java)
        }
    }
}
