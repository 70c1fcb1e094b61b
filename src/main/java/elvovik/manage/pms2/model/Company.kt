/*
 * Company entry that Fuel parses from a JSON array response body through Gson.
 */
package elvovik.manage.pms2.model

import com.github.kittinunf.fuel.core.ResponseDeserializable
import com.google.gson.Gson

data class Company(
        var icon: String = "",
        var name: String = "",
        var count: String = ""
) {
    class Deserializer : ResponseDeserializable<Array<Company>> {
        override fun deserialize(content: String) = Gson().fromJson(content, Array<Company>::class.java)
    }
}
