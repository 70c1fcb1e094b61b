/*
 * Holds one search-field definition as a set of string properties and turns a JSON array response
 * into an array of them. Fuel hands the response body to the nested Deserializer, and Gson fills
 * each object by matching JSON keys to these snake_case property names exactly.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Every parameter has a default, so Kotlin generates a no-argument constructor and Gson leaves
 * empty strings for keys absent from the JSON.
 */
data class SearchStructure (
        var max_size : String = "",
        var seq : String = "",
        var use_basic_search : String = "",
        var use_adv_search : String = "",
        var prikey_flag : String = "",
        var required : String = "",
        var setup_flag : String = "",
        var company_id : String = "",
        var columns : String = "",
        var column_name : String = "",
        var col_description : String = "",
        var page_id : String = "",
        var dropdown_list : String = "",
        var iframe_height : String = "",
        var padding_string : String = "",
        var precision : String = "",
        var column_type : String = "",
        var padding_type : String = "",
        var enabled_range : String = "",
        var open_link_in : String = "",
        var rows : String = "",
        var default_value : String = "",
        var tablename : String = "",
        var general_url : String = "",
        var html : String = "",
        var max_value : String = "",
        var min_value : String = "",
        var match_key : String = ""
) {

    class Deserializer : ResponseDeserializable<Array<SearchStructure>> {
        override fun deserialize(content: String): Array<SearchStructure>? {
            // The body must be a top-level JSON array; a single JSON object makes Gson throw
            // instead of returning one element.
            return Gson().fromJson(content, Array<SearchStructure>::class.java)
        }

    }
}
