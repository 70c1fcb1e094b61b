/*
 * Gson type token for reading JSON into an ArrayList of ListStructure.
 */
package elvovik.manage.pms2

import com.google.gson.reflect.TypeToken

import elvovik.manage.pms2.model.ListStructure

class ListStructureListType : TypeToken<ArrayList<ListStructure>>() {
// merely for Json
}
