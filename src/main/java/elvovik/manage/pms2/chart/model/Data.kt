/*
 * Holds one row of grouped chart data and lets Fuel turn a JSON array response into an array of
 * rows through the nested Gson deserializer.
 */
package elvovik.manage.pms2.chart.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Data(
    var group_label: String = "",
    var group_month_label: String = "",
    var group_sum: String = "",
    var group_year_label: String = ""
) {
    class Deserializer : ResponseDeserializable<Array<Data>> {
        override fun deserialize(content: String): Array<Data>? {
            return Gson().fromJson(content, Array<Data>::class.java)
        }
    }
}
