/*
 * Marks the tapped file row in owner.SELECTED_FILE_ID the same way FilePickerClickListener does.
 * It then opens the file in value when the label shows a chosen file, and otherwise starts the
 * picker.
 */
package elvovik.manage.pms2

import android.view.View
import android.widget.TextView

import kotlin.jvm.internal.Ref

internal class FileValueClickListener(private val tview: TextView, private val i:Int, private val column:String, private val ifStar:String,private val value: Ref.ObjectRef<String>, private val owner:CreateActivity):View.OnClickListener {
    override fun onClick(p0: View?){
        owner.SELECTED_FILE_ID = owner.BASE_TITLE_ID * 7 * (i + 1)
        if (tview.text.length > 0 && tview.text!=owner.getString(R.string.file_select)) owner.fileOpen(value.element!!) else    owner.checkPermissionsAndOpenFilePicker()
    }

}
