/*
 * Stores BASE_TITLE_ID × 7 × (i + 1) in owner.SELECTED_FILE_ID to mark the tapped file row, then
 * has owner check permissions and open the file picker.
 */
package elvovik.manage.pms2

import android.view.View

import kotlin.jvm.internal.Ref

internal class FilePickerClickListener(private val i:Int, private val column:String, private val ifStar:String,private val  value: Ref.ObjectRef<String>,private val owner:CreateActivity):View.OnClickListener {
    override fun onClick(p0: View?){
        owner.SELECTED_FILE_ID = owner.BASE_TITLE_ID * 7 * (i + 1)
        owner.checkPermissionsAndOpenFilePicker()
    }

}
