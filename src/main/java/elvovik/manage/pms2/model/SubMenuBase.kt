/*
 * Describes one sub menu entry and parses a JSON array of such entries from a response body with
 * Gson.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

// 子菜单
data class SubMenuBase(
    var sub_menu_type: String = "", // 子菜单类型
    var sub_menu_page: String = "", // 子菜单页面
    var sub_menu_id: String = "", // 子菜单id
    var sub_menu_icon: String = "",
    var sub_menu_description: String = ""
) {
    /**
     * Lets the Fuel HTTP client turn a response body into an array of entries.
     */
    class Deserializer : ResponseDeserializable<Array<SubMenuBase>> {
        override fun deserialize(content: String): Array<SubMenuBase>? =
            Gson().fromJson(content, Array<SubMenuBase>::class.java)
    }
}
