/*
 * Starts an upload when the activity already holds a file name and buffered data, otherwise it
 * remembers a per-row id and opens the file picker.
 */
package elvovik.manage.pms2

import android.view.View
import kotlin.jvm.internal.Ref

internal class CreateActivityConstructViewClickListener(private val index: Int, private val column: String, private val ifStar: String, private val value: Ref.ObjectRef<*>, private val activity: CreateActivity) : View.OnClickListener {

    override fun onClick(v: View?) {
        println("fileName : " + activity.fileName)
        println("buffer.size  : " + activity.buffer.size)
        if (activity.fileName.isNotEmpty() && activity.buffer.size > 0) {
            activity.fileRetry = 10
            // The upload id is BASE_TITLE_ID*7*(index+1)+2, which is two above the picker id set
            // below for the same row.
            activity.fileUpload(activity.BASE_TITLE_ID * 7 * (index + 1) + 2)
        } else {
            activity.SELECTED_FILE_ID = activity.BASE_TITLE_ID * 7 * (index + 1)
            activity.checkPermissionsAndOpenFilePicker()
        }
    }
}
