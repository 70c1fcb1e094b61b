/*
 * Holds what both download branches need: the activity, the file name and the progress dialog. It
 * passes the result to a new CreateActivityFileOpenSuccess or CreateActivityFileOpenFailure, with
 * itself as owner, so that both branches read these values from one place.
 */
package elvovik.manage.pms2

import com.afollestad.materialdialogs.MaterialDialog
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success
import kotlin.jvm.functions.Function3

/**
 * activity and context are both CreateActivity; each is used for different calls.
 */
internal class CreateActivityFileOpenResponse(val activity: CreateActivity, val fileName: String, val context: CreateActivity, val downloadDialog: MaterialDialog) :
        Function3<Request, Response, Result<ByteArray, FuelError>, Unit> {

    /**
     * The result holds either bytes or an error, so exactly one of the two handlers runs.
     */
    override fun invoke(request: Request, response: Response, result: Result<ByteArray, FuelError>) {
        result.success { CreateActivityFileOpenSuccess(this)(it) }
        result.failure { CreateActivityFileOpenFailure(this, result)(it) }
    }
}
