/*
 * Holds one key and value pair, both empty strings by default.
 */
package elvovik.manage.pms2.model

data class SubCompany(
    var key: String = "",
    var value: String = ""
)
