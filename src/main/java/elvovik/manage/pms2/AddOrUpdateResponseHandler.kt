/*
 * Handles the reply to an add or update request started by CreateActivity. A successful reply is
 * parsed as JSON, and the mode's result key decides the outcome. On success a toast is shown and
 * the app returns to SubPageList; otherwise a failure toast is shown and the message is also
 * stored on owner.user. A failed request is resent with the same field map while owner.retry is
 * above zero, each resend lowering it by one. Once it is zero an error toast is shown and the
 * activity finishes.
 */
package elvovik.manage.pms2

import android.app.ProgressDialog
import android.content.Intent
import android.util.Log
import android.widget.Toast

import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import com.github.kittinunf.result.failure
import com.github.kittinunf.result.success

import org.json.JSONException
import org.json.JSONObject

/**
 * Its Function3 shape matches Fuel's (request, response, result) callback, and hashMap is kept so
 * a failed request can be resent unchanged.
 */
internal class AddOrUpdateResponseHandler(private val owner:CreateActivity, private val url:String, private val progressD:ProgressDialog, private val hashMap:LinkedHashMap<*,*>):Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        result.success {
            var text: String = ""
            Log.d("request = ", request.toString())
            Log.d("URL_INSERT_OR_UPDATE = ", url)
            println("result  = $result")
            // A null or empty body skips all handling below, so no toast appears and progressD
            // stays shown.
            if (result.component1() != null && result.component1()?.isEmpty() != true) {
                // A body that is not JSON counts as a failed save.
                val json1: JSONObject = try { JSONObject((result.component1()).toString()) } catch (e: JSONException) { JSONObject() }

                Log.d("result json string  = ", json1.toString())
                val msgArr: String = json1.toString()
                if (msgArr.length > 0) {
                    // The key depends on the mode: "UPDATE_Result" when editing, "ADD_Result"
                    // otherwise. Only the exact string "Y" counts as success; a missing key counts
                    // as a failure.
                    if (json1.optString(if (owner.isEdit) "UPDATE_Result" else "ADD_Result").equals("Y")) {
                        text = owner.getResources().getString(if (owner.isEdit) R.string.update_success else R.string.create_success)
                        val t1: Toast = Toast.makeText(owner, text, Toast.LENGTH_SHORT)
                        t1.show()
                        t1.show()
                        progressD.dismiss()
                        println("intent = " + owner.getIntent().getStringExtra("fromSubMenu"))

                        // CLEAR_TOP brings back an existing SubPageList and clears activities
                        // above it; new_data=true and the incoming fromSubMenu extra are passed on
                        // to it.
                        val i1 = Intent(owner, SubPageList::class.java).putExtra("new_data", true).putExtra("fromSubMenu", owner.getIntent().getStringExtra("fromSubMenu")).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        owner.startActivity(i1)
                    } else {
                        text = owner.getResources().getString(if (owner.isEdit) R.string.update_failure else R.string.create_failure)
                        // The failure text is kept on owner.user.message as well as being shown in
                        // the toast.
                        owner.user.message = owner.getResources().getString(if (owner.isEdit) R.string.update_failure else R.string.create_failure)
                        println("  user.message = " + owner.user.message)

                        val t2: Toast = Toast.makeText(owner, text, Toast.LENGTH_SHORT)
                        t2.show()
                        t2.show()
                        progressD.dismiss()
                    }
                }
            }
        }
        result.failure {
            // retry while attempts remain, otherwise report the error and close
            println("result = $result")
            Log.e("api error", it.localizedMessage)
            if (owner.retry == 0) {
                // Status 500, 503 and 511 show the generic server_unreach text; any other failure
                // shows the FuelError's own message.
                val text: CharSequence = if (it.response.statusCode == 503 || it.response.statusCode == 500 || it.response.statusCode == 511) owner.getResources().getText(R.string.server_unreach) else it.localizedMessage
                val t2: Toast = Toast.makeText(owner, text, Toast.LENGTH_SHORT)
                t2.show()
                t2.show()
                progressD.dismiss()
                // Result code 200 is handed back to the calling activity before this screen
                // closes.
                owner.setResult(200)
                owner.finish()
            } else {
                // Resends the same map; with retry at 2, the first two failures each resend and
                // lower it, and the third shows the error and finishes.
                owner.addOrUpdate(hashMap as LinkedHashMap<String, String>)
                owner.retry--
            }
        }
    }

}
