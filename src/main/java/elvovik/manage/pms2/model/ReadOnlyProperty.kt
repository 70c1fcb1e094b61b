package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

/**
 * matchKey is set once at construction as tablename.column_name, e.g. "orders.price"; later
 * changes to either field do not update it. The Deserializer sets it from the parsed fields.
 */
data class ReadOnlyProperty(
    var column_name: String = "",
    var company_id: String = "",
    var page_id: String = "",
    var securitykey: String = "",
    var tablename: String = "",
    var matchKey: String = tablename + "." + column_name) {
    class Deserializer : ResponseDeserializable<Array<ReadOnlyProperty>> {
        override fun deserialize(content: String): Array<ReadOnlyProperty>? = Gson().fromJson(content, Array<ReadOnlyProperty>::class.java)
                ?.apply { forEach { it.matchKey = it.tablename + "." + it.column_name } }
    }
}
