/*
 * Pairs master and child edit structure lists, both starting empty.
 */
package elvovik.manage.pms2.model

data class EditStructure(
    var master: ArrayList<EditMasterStructure> = ArrayList(),
    var child: ArrayList<EditChildStructure> = ArrayList()
)
