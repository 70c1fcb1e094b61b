/*
 * Handles the server's reply to an attachment upload. It parses the JSON body, and on acceptance
 * it stores the file name and URL on the activity and shows them. On refusal it either retries the
 * same file id or, when fileRetry is used up, shows the server's msg and clears the attachment.
 * Because CreateActivityFileUploadFailure uses the same counter, refusals and network failures
 * draw on one retry budget.
 */
package elvovik.manage.pms2

import android.view.View
import android.widget.TextView
import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import kotlin.jvm.functions.Function1
import org.json.JSONObject

internal class CreateActivityFileUploadSuccess(private val owner:CreateActivityFileUploadResponse, private val result:Result<String, FuelError>) : Function1<String, Unit> {

    override fun invoke(data: String) {


        // Reads the body from result rather than from data. JSONObject.get throws if
        // update_result, file_name, msg or file_location is missing.
        if (result.toString().isNotEmpty()) {
            // component1 of a Result is its success value, the same text as data; the JSONObject
            // constructor throws JSONException when that text is not a JSON object.
            val jsonresult = JSONObject(result.component1().toString())
            var update_result: String = jsonresult.get("update_result").toString()
            var file_name: String = jsonresult.get("file_name").toString()
            var msg: String = jsonresult.get("msg").toString()
            var file_location: String = jsonresult.get("file_location").toString()

            // "Y" means the server stored the file: keep its name and URL, and reset fileRetry to
            // 3 for the next upload.
            if (update_result == "Y") {
                owner.pb.setVisibility(View.GONE)
                owner.activity.fileName = file_name
                println("hi file name = "+owner.activity.fileName)
                // viewIdFileName.element is read when the reply arrives, so the name goes to
                // whatever view id the ref holds at that moment.
                owner.activity.findViewById<TextView>(owner.viewIdFileName.element).setText(owner.activity.fileName)
                MaterialDialog.Builder(owner.activity)
                        .title(R.string.app_name)
                        .content(owner.activity.resources.getString(R.string.file_upload_success) + " :" + file_location)
                        .positiveText(R.string.next)
                        .show()
                println("file_location : " + file_location)
                owner.activity.fileURL = file_location
                owner.activity.fileRetry = 3

            } else {

                // A refused upload retries with the same id until fileRetry is 0. Starting at 10,
                // that is up to 11 attempts before msg is shown and the attachment is cleared.
                if (owner.activity.fileRetry == 0) {
                    MaterialDialog.Builder(owner.activity)
                            .title(R.string.app_name)
                            .content(owner.activity.resources.getString(R.string.file_upload_failed) + " :" + msg)
                            .positiveText(R.string.next)
                            .show()
                    // Giving up clears the activity's attachment and puts the file-select prompt
                    // back in the name view, so the form no longer shows the refused file.
                    owner.activity.resetAttachment()
                    owner.pb.setVisibility(View.GONE)
                    owner.activity.findViewById<TextView>(owner.viewIdFileName.element).setText(owner.activity.resources.getString(R.string.file_select))

                } else {
                    // Same rule as the failure branch: decrement first, then upload again. With
                    // fileRetry at 1, one retry is made, and a second refusal shows msg.
                    owner.activity.fileRetry--
                    owner.activity.fileUpload(owner.selectedFileID)

                }

            }
        }
    }
}
