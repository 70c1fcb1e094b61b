/*
 * Checks the orders list: paging in blocks of 20, reloading on return and on a pull, the search
 * box, swipe-to-delete for the admin and its absence for a plain user, and back navigation.
 * ItemTouchHelper and SwipeRefreshLayout offer no public way to fire their callbacks, so swipe()
 * and the pull step read the private mCallback and mListener fields by reflection and call them
 * directly.
 */
package elvovik.manage.pms2

import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.View
import android.widget.SearchView
import android.widget.TextView
import com.afollestad.materialdialogs.DialogAction
import com.afollestad.materialdialogs.MaterialDialog
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import recordserver.RecordServer

class RecordListTest : ServerTest() {
    private fun shownRows(list: SubPageList) = list.findViewById<RecyclerView>(R.id.subpage_list).let { rv ->
        (0 until rv.childCount).map { i ->
            rv.getChildAt(i).let { it.findViewById<TextView>(R.id.insuranceEng).text.toString() to it.findViewById<TextView>(R.id.insuranceChi).text.toString() }
        }
    }

    /** The item touch helper's swipe of a row, as ItemTouchHelper reports it to the screen's callback. */
    private fun swipe(list: SubPageList, position: Int) {
        val holder = list.findViewById<RecyclerView>(R.id.subpage_list).findViewHolderForAdapterPosition(position)!!
        // The callback is the one that the list gave its itemTouchHelper; RIGHT is the direction
        // passed to onSwiped.
        val callback = ItemTouchHelper::class.java.getDeclaredField("mCallback").apply { isAccessible = true }
        (callback.get(list.itemTouchHelper) as ItemTouchHelper.Callback).onSwiped(holder, ItemTouchHelper.RIGHT)
        TestUtil.idle()
    }

    @Test
    fun listShowsTwoColumnsWithOptionLabelsAndLoadsTheNextBlockAtTheEnd() {
        val list = openOrders()
        val rv = list.findViewById<RecyclerView>(R.id.subpage_list)
        // The first block holds 20 of the server's 26 rows.
        assertEquals(20, rv.adapter!!.itemCount)
        assertEquals("SO-001" to "Closed", shownRows(list)[0])
        rv.scrollToPosition(19)
        // Scrolling to the last row asks for the next block at ipage 20, the offset of the first
        // unseen row, which brings the count to 26.
        waitFor("second block") { rv.adapter!!.itemCount == 26 }
        assertEquals("20", RecordServer.requests.last { it.first == "SubPage" }.second["ipage"])

        // back from a row opened after the second block, the list starts again at the first
        controller(list).pause().stop().restart().start().resume()
        // After the return, the offset is 0 again and the adapter holds a single block.
        waitFor("first block after return") { RecordServer.requests.last { it.first == "SubPage" }.second["ipage"] == "0" && rv.adapter!!.itemCount == 20 }

        // a pull on the list, as SwipeRefreshLayout reports it to its listener, reloads from 0
        val loads = RecordServer.requests.count { it.first == "SubPage" }
        val swipe = list.findViewById<SwipeRefreshLayout>(R.id.swipeContainer)
        val listener = SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
        (listener.get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("reloaded first block") { RecordServer.requests.count { it.first == "SubPage" } > loads && rv.adapter!!.itemCount == 20 }
        assertEquals("0", RecordServer.requests.last { it.first == "SubPage" }.second["ipage"])
    }

    @Test
    fun searchKeepsRowsWithAMatchingValue() {
        val list = openOrders()
        click(list, R.id.btnSearch)
        val search = list.findViewById<SearchView>(R.id.searchView)
        assertEquals(View.VISIBLE, search.visibility)
        search.setQuery("beta foods", false)
        // The lower-case query still keeps four rows, so the match does not depend on case.
        waitFor("filtered rows") { list.findViewById<RecyclerView>(R.id.subpage_list).adapter!!.itemCount == 4 }
        TestUtil.idle()
        // Only the bound children are checked, and each must be one of the four matching orders.
        assertTrue(shownRows(list).all { it.first in listOf("SO-001", "SO-006", "SO-011", "SO-016") })

        // back closes the search and stays on the list
        list.onBackPressed()
        assertEquals(View.GONE, search.visibility)
        assertFalse(list.isFinishing)
    }

    @Test
    fun adminSwipeAndConfirmDeletesTheRecordOnTheServer() {
        val list = openOrders()
        swipe(list, 0)
        val dialog = ShadowDialog.getLatestDialog() as MaterialDialog
        assertEquals(context.getString(R.string.confirm_delete), dialog.contentView!!.text.toString())
        click(dialog.getActionButton(DialogAction.POSITIVE))
        // The delete is confirmed by the server no longer holding TID 1.
        waitFor("record deleted") { RecordServer.rows("P_ORDER").none { it["orders.TID"] == "1" } }
        // After the delete, the list starts itself afresh.
        assertEquals(SubPageList::class.java.name, nextStarted(list).component!!.className)
    }

    @Test
    fun plainUserHasNoAddButtonAndASwipeDeletesNothing() {
        val list = openOrders("amy", "secret2")
        assertNull(list.findViewById<View>(R.id.btnAdd))
        // A plain user's list never gets an itemTouchHelper, so no swipe can delete, and the
        // server still holds all 26 rows.
        assertNull(SubPageList::class.java.getDeclaredField("itemTouchHelper").apply { isAccessible = true }.get(list))
        assertEquals(26, RecordServer.rows("P_ORDER").size)
    }

    @Test
    fun backReturnsToTheSubMenu() {
        val list = openOrders()
        list.onBackPressed()
        assertEquals(SubMenuPage::class.java.name, nextStarted(list).component!!.className)
    }
}
