/*
 * Gson type token for the same list-of-string-maps type as MapListTypeToken.
 */
package elvovik.manage.pms2

import com.google.gson.reflect.TypeToken

class MapListTypeTokenAlt : TypeToken<ArrayList<LinkedHashMap<String, String>>>()
