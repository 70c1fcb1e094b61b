/*
 * Groups a dashboard's basic settings, data rows and extra options, and parses a JSON array of
 * dashboards with Gson.
 */
package elvovik.manage.pms2.chart.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class DashboardProperty(
    var basic_properties: BasicProperty = BasicProperty(),
    var data: MutableList<Data> = arrayListOf(),
    var others_properties: OtherProperty = OtherProperty()
) {
    class Deserializer : ResponseDeserializable<Array<DashboardProperty>> {
        override fun deserialize(content: String): Array<DashboardProperty>? = Gson().fromJson(content, Array<DashboardProperty>::class.java)
    }
}
