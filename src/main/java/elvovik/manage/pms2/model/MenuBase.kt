/*
 * Menu entry model that a Fuel response deserializes from a JSON array through Gson.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class MenuBase (
    var menu_icon: String = "",
    var root_id: String = "",
    var menu_description: String = "",
    var submenu: List<SubMenuBase>?
) {
    /**
     * submenu has no default, so this no-arg constructor supplies empty strings and a null submenu
     * for construction without arguments.
     */
    constructor() : this("", "", "", null)

    class Deserializer : ResponseDeserializable<Array<MenuBase>> {
        override fun deserialize(content: String): Array<MenuBase>? = Gson().fromJson(content, Array<MenuBase>::class.java)
    }
}
