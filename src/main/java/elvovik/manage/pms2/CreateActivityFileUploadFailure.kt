/*
 * Handles a failed attachment upload through the activity's fileRetry counter, which
 * CreateActivityFileUploadSuccess shares. While the counter is above zero the upload is started
 * again with the same file id, and at zero the error is shown.
 */
package elvovik.manage.pms2

import android.util.Log
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import kotlin.jvm.functions.Function1

internal class CreateActivityFileUploadFailure(private val owner:CreateActivityFileUploadResponse) : Function1<FuelError, Unit> {

    override fun invoke(error: FuelError) {

        Log.e("api error", error.localizedMessage)
        // Network failures share the fileRetry budget with refused uploads. At 0 the error is
        // shown and the activity closes with result 200.
        if (owner.activity.fileRetry == 0) {
            // 500, 503 and 511 show the generic unreachable message, and other failures show the
            // error text.
            if (error.response.statusCode == 503 || error.response.statusCode == 500 || error.response.statusCode == 511) {
                var toast = Toast.makeText(owner.activity, R.string.server_unreach, Toast.LENGTH_SHORT)
                toast.show()             //to display the toast
                toast.show()
            } else {
                var toast = Toast.makeText(owner.activity, error.localizedMessage, Toast.LENGTH_SHORT)
                toast.show()             //to display the toast
                toast.show()
            }

            owner.activity.setResult(200);
            owner.activity.finish()

        } else {
            // Decrements before the next attempt starts, so the next failure sees the lower count.
            // Starting at 2, two failures retry, leaving 1 and then 0, and a third failure shows
            // the toast.
            owner.activity.fileRetry--
            owner.activity.fileUpload(owner.selectedFileID)

        }


    }
}
