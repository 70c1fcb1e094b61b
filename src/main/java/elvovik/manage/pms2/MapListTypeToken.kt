/*
 * Gson type token for an ArrayList of LinkedHashMap string-to-string rows.
 */
package elvovik.manage.pms2

import com.google.gson.reflect.TypeToken

class MapListTypeToken : TypeToken<ArrayList<LinkedHashMap<String, String>>>()
