/*
 * Checks the record detail screen reached from the first row of the orders list: which column
 * labels and values it shows, that only the admin gets the edit button, and that its child-page
 * link opens a list holding only this record's child rows. Each test goes through openFirstRecord,
 * which logs in, opens the orders list, taps row 0 and starts the detail activity from the intent
 * that the tap launched.
 */
package elvovik.manage.pms2

import android.support.v7.widget.RecyclerView
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import recordserver.RecordServer

class DetailTest : ServerTest() {
    private fun openFirstRecord(login: String = "admin", password: String = "secret1"): DetailviewActivity {
        val list = openOrders(login, password)
        click(list.findViewById<RecyclerView>(R.id.subpage_list).findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.placeHolder))
        return start(DetailviewActivity::class.java, nextStarted(list))
    }

    @Test
    fun recordShowsEachColumnAsTheUserSeesItAndTheAdminCanEdit() {
        val detail = openFirstRecord()
        val texts = TestUtil.texts(detail.window.decorView)
        assertEquals("SO-001", detail.findViewById<android.widget.TextView>(R.id.textView2).text.toString())
        for (shown in listOf("Status", "Closed", "Customer", "Beta Foods", "Note", context.getString(R.string.no_data), "Attachment", "spec.txt", "Amount", "10.50")) {
            assertTrue("$shown in $texts", shown in texts)
        }
        // A bare "C" must not appear among the shown texts; only the full status label is shown.
        assertTrue("C" !in texts)
        assertEquals(View.VISIBLE, detail.findViewById<View>(R.id.btnTick).visibility)
        click(detail, R.id.btnTick)
        val edit = nextStarted(detail)
        assertEquals(CreateActivity::class.java.name, edit.component!!.className)
        // tID carries the record's id, "1" for the first row, so the edit form opens on the same
        // record.
        assertEquals("1", edit.getStringExtra("tID"))
    }

    @Test
    fun plainUserHasNoEditButton() {
        assertEquals(View.GONE, openFirstRecord("amy", "secret2").findViewById<View>(R.id.btnTick).visibility)
    }

    @Test
    fun childPageLinkListsOnlyThisRecordsChildRows() {
        val detail = openFirstRecord()
        val link = TestUtil.views(detail.window.decorView).first { it is android.widget.TextView && it.text.toString() == context.getString(R.string.go_subpage) }
        click(link)
        val children = start(SubPageList::class.java, nextStarted(detail))
        val rv = children.findViewById<RecyclerView>(R.id.subpage_list)
        waitFor("child rows") { rv.childCount > 0 }
        assertEquals(2, rv.adapter!!.itemCount)
        // The last SubPage request must carry tid_value 1, the parent record's id, and the server
        // answers it with only that record's two child rows.
        assertEquals("1", RecordServer.requests.last { it.first == "SubPage" }.second["tid_value"])
    }
}
