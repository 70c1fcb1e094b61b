/*
 * Drives the filter form opened from the orders list and checks that its picks reach the server
 * and narrow the list. The filter helper opens the form through the list's activity-for-result
 * request, lets the test fill it, and presses OK. It then pauses the list, hands it the form's
 * result intent, resumes it, and waits until a new SubPage request has gone out. Fields are found
 * by the id scheme in field(), and a date column's to-date field sits at twice that id.
 */
package elvovik.manage.pms2

import android.app.Activity
import android.app.DatePickerDialog
import android.content.DialogInterface
import android.support.v7.widget.RecyclerView
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import recordserver.RecordServer

class FilterTest : ServerTest() {
    /** The filter form's input of a search column: 3000 + its place among the page's search columns. */
    private fun field(form: FilterActivity, column: String): android.view.View {
        // Only this page's search columns count, and TID-keyed ones are left out, so each index
        // matches the order in which the form numbers its inputs.
        val columns = elvovik.manage.pms2.backend.User.instance.structSearch.filter { it.page_id == "P_ORDER" && !it.match_key.contains("TID") }
        // Example: the third remaining column has index 2 and id 3002; a name that is not found
        // gives index -1 and id 2999.
        return form.findViewById(3000 + columns.indexOfFirst { it.column_name == column })
    }

    private fun pickDate(field: android.view.View, year: Int, month: Int, day: Int) {
        field.requestFocus()
        // Focusing a date field opens its DatePickerDialog; idling lets it appear before the
        // latest dialog is read.
        TestUtil.idle()
        (ShadowDialog.getLatestDialog() as DatePickerDialog).apply {
            // The month is zero-based, as DatePicker takes it, so 1 means February.
            updateDate(year, month, day)
            click(getButton(DialogInterface.BUTTON_POSITIVE))
        }
    }

    /** Opens the filter, lets fill() set its fields, presses OK and hands the result back to the list. */
    private fun filter(list: SubPageList, fill: (FilterActivity) -> Unit): FilterActivity {
        click(list, R.id.btnFilter)
        val request = shadowOf(list).nextStartedActivityForResult
        val form = start(FilterActivity::class.java, request.intent)
        fill(form)
        click(form, R.id.btnOK)
        waitFor("filter result") { form.isFinishing }
        val before = RecordServer.requests.size
        // The result is delivered between pause and resume, so it arrives while the list is in the
        // background, as it does on a real return from the form.
        controller(list).pause()
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(form).resultIntent)
        controller(list).resume()
        // The wait ends only when a SubPage call follows the requests made before, that is, on the
        // reload that the filter caused.
        waitFor("filtered list") { RecordServer.requests.size > before && RecordServer.requests.last().first == "SubPage" }
        TestUtil.idle()
        return form
    }

    /**
     * Reads the order numbers from the adapter's whole list, not only from the bound rows.
     */
    private fun orderNumbers(list: SubPageList) = list.adapter.subList.map { it["orders.ORDER_NO"] }

    @Test
    fun textAndDropdownNarrowTheListAndReopeningRestoresThemUntilReset() {
        val list = openOrders()
        filter(list) { form ->
            (field(form, "CUSTOMER") as EditText).setText("alpha")
            select(field(form, "STATUS") as Spinner, 1)
        }
        waitFor("one row") { orderNumbers(list) == listOf("SO-015") }

        click(list, R.id.btnFilter)
        val again = start(FilterActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent)
        assertEquals("alpha", (field(again, "CUSTOMER") as EditText).text.toString())
        // The spinner pick at position 1 comes back as "Open" when the form is reopened.
        assertEquals("Open", (field(again, "STATUS") as Spinner).selectedItem)
        click(again, R.id.btnReset)
        assertEquals("", (field(again, "CUSTOMER") as EditText).text.toString())

        // a comma and "=" in a value come back whole
        filter(list) { form -> (field(form, "CUSTOMER") as EditText).setText("x=1, alpha") }
        click(list, R.id.btnFilter)
        val third = start(FilterActivity::class.java, shadowOf(list).nextStartedActivityForResult.intent)
        assertEquals("x=1, alpha", (field(third, "CUSTOMER") as EditText).text.toString())
    }

    @Test
    fun dateRangeKeepsOnlyRecordsInsideIt() {
        val list = openOrders()
        filter(list) { form ->
            pickDate(field(form, "ORDER_DATE"), 2026, 1, 1)
            // Id 6006 is (3000 + 3) * 2, the to-date partner of the search column at index 3.
            pickDate(form.findViewById((3000 + 3) * 2), 2026, 1, 10)
        }
        // Year 2026, month 1, day 10 reaches the server as 02/10/2026.
        assertEquals("02/10/2026", RecordServer.requests.last().second["orders.ORDER_DATE_TO"])
        // the admin's own sub company (Hong Kong: the odd numbers) is the filter's default
        waitFor("rows in range") { orderNumbers(list) == listOf("SO-001", "SO-007") }

        // after a reset, a to-date alone is kept as picked
        filter(list) { form ->
            click(form, R.id.btnReset)
            pickDate(form.findViewById((3000 + 3) * 2), 2026, 0, 15)
        }
        // Month 0, day 15 is sent as 01/15/2026, with no from-date.
        assertEquals("01/15/2026", RecordServer.requests.last().second["orders.ORDER_DATE_TO"])
    }

    @Test
    fun adminChoosingASubCompanySeesOnlyItsRecords() {
        val list = openOrders()
        filter(list) { form -> select(form.findViewById(form.SUB_COMPANY_DROPDOWN), 2) }
        assertEquals("SG", RecordServer.requests.last().second["sub_company"])
        // The "SG" pick leaves 12 of the server's orders. The next check reads the last three
        // characters as a number, so SO-012 gives 12, and every one must be even.
        waitFor("Singapore rows") { orderNumbers(list).size == 12 }
        assertTrue(orderNumbers(list).all { it!!.takeLast(3).toInt() % 2 == 0 })
    }
}
