/*
 * Handles a failed file download: it prints and logs the error, closes the download dialog, then
 * picks the toast by status code. Server-side codes get the unreachable message. A 404 also clears
 * the activity's attachment through the shared owner.
 */
package elvovik.manage.pms2

import android.util.Log
import android.widget.Toast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.result.Result
import kotlin.jvm.functions.Function1

internal class CreateActivityFileOpenFailure(private val owner:CreateActivityFileOpenResponse, private val result:Result<ByteArray, FuelError>) : Function1<FuelError, Unit> {

    override fun invoke(error: FuelError) {

        // result is the same failed Result whose error arrives here as error.
        println("result = "+result)
        Log.e("api error", error.localizedMessage)
        // The dialog closes before any status check, so even unhandled codes leave no open dialog.
        owner.downloadDialog.dismiss()
        // 500, 503 and 511 count as server unreachable. Of the other codes only 404 is handled,
        // and the rest are only logged.
        if (error.response.statusCode != 503 && error.response.statusCode != 500 && error.response.statusCode != 511) {
            // Missing file: warn the user, clear the attachment and close the download dialog.
            if (error.response.statusCode == 404) {
                var toast = Toast.makeText(owner.activity, owner.activity.resources.getString(R.string.file_not_found), Toast.LENGTH_SHORT)
                toast.show()             //to display the toast
                toast.show()
                owner.activity.resetAttachment()
                owner.downloadDialog.dismiss()
            }

        } else {
            var toast = Toast.makeText(owner.activity, R.string.server_unreach, Toast.LENGTH_SHORT)
            toast.show()             //to display the toast
            toast.show()
        }


    }
}
