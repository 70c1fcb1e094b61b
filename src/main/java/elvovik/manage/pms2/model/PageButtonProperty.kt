/*
 * Maps each element of a JSON array body onto four string fields, through a nested Fuel
 * deserializer that uses Gson.
 */
package elvovik.manage.pms2.model

import com.google.gson.Gson
import com.github.kittinunf.fuel.core.ResponseDeserializable

data class PageButtonProperty(var company_id: String = "",
                              var securitykey: String = "",
                              var page_id: String = "",
                              var securitytype: String = ""
) {
    class Deserializer : ResponseDeserializable<Array<PageButtonProperty>> {
        /**
         * Gson binds JSON keys to these exact field names.
         */
        override fun deserialize(content: String) = Gson().fromJson(content, Array<PageButtonProperty>::class.java)
    }
}
