/*
 * Holds one chart setup entry; the nested Deserializer lets Fuel turn a JSON array response body
 * into an array of these through Gson.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class ChartDataStructure (
        var seq : String="",
        var prikey_flag : String="",
        var setup_flag : String="",
        var chart_id : String="",
        var data_id : String="",
        var key : String="",
        var title : String=""
){
    class Deserializer : ResponseDeserializable<Array<ChartDataStructure>> {
        override fun deserialize(content: String) = Gson().fromJson(content, Array<ChartDataStructure>::class.java)
    }
}
