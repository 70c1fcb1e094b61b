package elvovik.manage.pms2.model

/**
 * 用於裝載key-value
 * */
data class ComponentOption(
    var key: String = "",
    var value: String = ""
)
