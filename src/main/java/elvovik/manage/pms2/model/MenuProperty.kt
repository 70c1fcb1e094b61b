/*
 * Menu property record read from a JSON array by its nested Gson deserializer.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * Every parameter has a default, so Kotlin adds a no-arg constructor, and Gson leaves fields
 * absent from the JSON as empty strings.
 */
data class MenuProperty (
    var active: String = "",
    var menu_id: String = "",
    var menu_icon: String = "",
    var color_menu: String = "",
    var parent_id: String = "",
    var company_id: String = ""
){
    class Deserializer : ResponseDeserializable<Array<MenuProperty>> {
        override fun deserialize(content: String): Array<MenuProperty>? = Gson().fromJson(content, Array<MenuProperty>::class.java)
    }
}
