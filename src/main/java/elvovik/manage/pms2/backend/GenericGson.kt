/*
 * Reified Gson helpers parse a JSON string into T. The TypeToken versions keep generic arguments
 * such as List<Foo>. The T::class.java versions use the raw class only.
 */
package elvovik.manage.pms2.backend

import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

class GenericGson{
    companion object {
        private inline fun <reified T> Gson.fromJsonTokenType(jsonString: String): T = fromJson(jsonString, object : TypeToken<T>() {}.type)

        private inline fun <reified T> Gson.fromJsonType(jsonString: String): T = fromJson(jsonString, T::class.java)

        private inline fun <reified T> fromJsonTokenType(jsonString: String): T = Gson().fromJson(jsonString, object : TypeToken<T>() {}.type)

        private inline fun <reified T> fromJsonType(jsonString: String): T = Gson().fromJson(jsonString, T::class.java)
    }
}
