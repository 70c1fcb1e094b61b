/*
 * Robolectric tests of the P_ORDER form against the record server. One adds a record with a
 * filtered decimal, a spinner option and a picked date. One leaves a required field empty, one
 * edits a record and sends the old values, and one checks the confirmation asked on back. Inputs
 * are found by id from the column order.
 */
package elvovik.manage.pms2

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import elvovik.manage.pms2.backend.User
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import recordserver.RecordServer

class CreateTest : ServerTest() {
    /** The form's input of a column: 3000 + its place among the page's columns. */
    private fun input(form: CreateActivity, column: String): View {
        // seq is text, so it is turned into Int for numeric order; a missing column gives
        // indexOfFirst -1 and so the id 2999.
        val columns = User.instance.structList.filter { it.page_id == "P_ORDER" }.sortedBy { it.seq.toInt() }
        return form.findViewById(3000 + columns.indexOfFirst { it.column_name == column })
    }

    /** Types text one character at a time, as a keyboard does, through the field's input filters. */
    private fun typeKeys(field: EditText, text: String) {
        // Clearing first means the filters judge each key against only what has been typed so far.
        field.setText("")
        text.forEach { field.text.append(it) }
    }

    private fun openAddForm(): CreateActivity {
        val list = openOrders()
        click(list, R.id.btnAdd)
        return start(CreateActivity::class.java, nextStarted(list))
    }

    private fun save(form: CreateActivity) = click(form, R.id.btnTick)

    @Test
    fun adminAddsARecordWithLimitedDecimalOptionValueAndPickedDate() {
        val form = openAddForm()
        (input(form, "ORDER_NO") as EditText).setText("SO-900")
        // Typing 3.14159 key by key leaves 3.14: each digit past the second decimal is refused, as
        // the AMOUNT assertion expects.
        typeKeys(input(form, "AMOUNT") as EditText, "3.14159")
        // Index 3 of STATUS is the option stored as P.
        select(input(form, "STATUS") as Spinner, 3)
        // Focusing the date field opens a DatePickerDialog.
        input(form, "ORDER_DATE").requestFocus()
        TestUtil.idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // DatePicker months count from 0, so month index 4 is stored as 05.
            updateDate(2026, 4, 20)
            click(getButton(DialogInterface.BUTTON_POSITIVE))
        }
        save(form)
        waitFor("record stored") { RecordServer.rows("P_ORDER").any { it["orders.ORDER_NO"] == "SO-900" } }
        val row = RecordServer.rows("P_ORDER").first { it["orders.ORDER_NO"] == "SO-900" }
        assertEquals("3.14", row["orders.AMOUNT"])
        assertEquals("P", row["orders.STATUS"])
        assertEquals("2026-05-20", row["orders.ORDER_DATE"])
        assertEquals("27", row["orders.TID"])
        assertEquals("ADD", RecordServer.requests.last().second["mode"])

        // Waits for an alert that is neither the date picker nor a progress dialog, which is the
        // save confirmation; confirming it finishes the form with RESULT_OK.
        waitFor("success alert") { ShadowDialog.getLatestDialog().let { it is android.app.AlertDialog && it !is DatePickerDialog && it !is android.app.ProgressDialog } }
        click((ShadowDialog.getLatestDialog() as android.app.AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE))
        assertEquals(Activity.RESULT_OK, shadowOf(form).resultCode)
        assertTrue(form.isFinishing)
    }

    @Test
    fun requiredFieldLeftEmptyIsMarkedAndNothingIsSent() {
        val form = openAddForm()
        // Counts the requests so far, so the test can prove that saving sends none.
        val requests = RecordServer.requests.size
        save(form)
        // A short real wait gives any background request time to reach the server before the
        // counts are compared.
        Thread.sleep(200)
        TestUtil.idle()
        assertEquals(context.getString(R.string.error_field_required), (input(form, "ORDER_NO") as EditText).error.toString())
        assertEquals(requests, RecordServer.requests.size)
    }

    @Test
    fun editChangesTheRecordAndSendsTheOldValues() {
        val list = openOrders()
        // Opens row 0's detail view, whose tick button starts the form for editing.
        click(list.findViewById<RecyclerView>(R.id.subpage_list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.placeHolder))
        val detail = start(DetailviewActivity::class.java, nextStarted(list))
        click(detail, R.id.btnTick)
        val form = start(CreateActivity::class.java, nextStarted(detail))
        val customer = input(form, "CUSTOMER") as EditText
        assertEquals("Beta Foods", customer.text.toString())
        customer.setText("Zeta Labs")
        save(form)
        waitFor("record changed") { RecordServer.rows("P_ORDER").first { it["orders.TID"] == "1" }["orders.CUSTOMER"] == "Zeta Labs" }
        // The update carries each previous value URL-encoded under an ori_ prefix, so the old
        // CUSTOMER is sent beside the new one.
        val sent = RecordServer.requests.last { it.first == "AppendData" }.second
        assertEquals("UPDATE", sent["mode"])
        assertEquals("Beta Foods", java.net.URLDecoder.decode(sent["ori_orders.CUSTOMER"], "UTF-8"))
    }

    @Test
    fun backAsksBeforeLeaving() {
        val form = openAddForm()
        // Back leaves the form open and shows the lost_changes dialog; only its positive button
        // finishes the form.
        form.onBackPressed()
        TestUtil.idle()
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(context.getString(R.string.lost_changes), dialog.contentView!!.text.toString())
        assertFalse(form.isFinishing)
        click(dialog.getActionButton(DialogAction.POSITIVE))
        assertTrue(form.isFinishing)
    }
}
