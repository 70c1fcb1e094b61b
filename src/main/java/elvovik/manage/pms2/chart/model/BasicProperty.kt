/*
 * Holds one dashboard's descriptive fields and turns a JSON array of them into objects for Fuel
 * responses.
 */
package elvovik.manage.pms2.chart.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class BasicProperty(
    var dash_description: String = "",
    var dashboard_id: String = "",
    var grapic_show_type: String = "",
    var seq: Int = 0
) {
    /**
     * Gson matches JSON keys to these property names exactly.
     */
    class Deserializer : ResponseDeserializable<Array<BasicProperty>> {
        override fun deserialize(content: String): Array<BasicProperty>? = Gson().fromJson(content, Array<BasicProperty>::class.java)
    }
}
