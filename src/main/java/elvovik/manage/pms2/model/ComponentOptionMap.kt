/*
 * Groups component option lists under one key, with empty defaults.
 */
package elvovik.manage.pms2.model

data class ComponentOptionMap(
    var key: String = "",
    var values: ArrayList<ComponentOptionList> = ArrayList()
)
