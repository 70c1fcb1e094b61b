/*
 * Carries what both upload branches need: the activity, its progress bar, the file name view id
 * and the file id. It passes the result to a new CreateActivityFileUploadSuccess or
 * CreateActivityFileUploadFailure, with itself as owner.
 */
package elvovik.manage.pms2

import android.widget.ProgressBar
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Ref

/**
 * viewIdFileName points at the TextView that shows the file name, and selectedFileID is reused
 * unchanged on every retry.
 */
internal class CreateActivityFileUploadResponse(val activity: CreateActivity, val pb: ProgressBar, val viewIdFileName:Ref.IntRef, val selectedFileID:Int) : Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        println("&&&Result: " + result.toString())

        // The success handler gets the whole result because it parses the body from that result.
        result.success { CreateActivityFileUploadSuccess(this, result)(it) }
        // The failure handler needs only the owner, because it either retries with
        // owner.selectedFileID or closes the activity.
        result.failure { CreateActivityFileUploadFailure(this)(it) }


    }
}
