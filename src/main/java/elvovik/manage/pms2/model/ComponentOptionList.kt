/*
 * Holds a key with its component option list, both defaulting empty.
 */
package elvovik.manage.pms2.model

data class ComponentOptionList(
    var key: String = "",
    var values: ArrayList<ComponentOption> = ArrayList()
)
