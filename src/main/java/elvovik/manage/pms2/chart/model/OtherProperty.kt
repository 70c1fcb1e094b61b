/*
 * Holds the settings for one chart, covering its type, grouping, ordering, period, summing and
 * access rights, and lets Fuel parse a JSON array response into an array of them with Gson.
 */
package elvovik.manage.pms2.chart.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class OtherProperty(
    var chart_type: String = "",
    var group_column: String = "",
    var order_column: String = "",
    var order_type: String = "",
    var period_column: String = "",
    var period_type: String = "",
    var security_group_right: String = "",
    var seq: Int = 0,
    var sub_company_right: String = "",
    var sum_column: String = "",
    var sum_type: String = "",
    var user_right: String = ""
) {
    class Deserializer : ResponseDeserializable<Array<OtherProperty>> {
        override fun deserialize(content: String): Array<OtherProperty>? {
            // Gson matches JSON keys to these snake_case property names exactly, so renaming a
            // property stops it from being filled.
            return Gson().fromJson(content, Array<OtherProperty>::class.java)
        }
    }
}
