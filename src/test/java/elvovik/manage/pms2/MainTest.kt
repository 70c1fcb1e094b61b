/*
 * Checks the main screen after login: the menu rows with their names, counts and glyphs, the logo
 * tap that reloads the menu, opening a sub menu, and the seven dashboard charts. The expected
 * chart values are computed here from the server's P_ORDER rows by grouping and summing, then
 * compared with the entries that each chart holds. RecyclerView binds rows only while they are on
 * screen, so rows() scrolls to each position before reading it.
 */
package elvovik.manage.pms2

import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.TextView
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.Chart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.RadarEntry
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import recordserver.RecordServer

class MainTest : ServerTest() {
    /** Scrolls to each row in turn and reads it while it is bound. */
    private fun <T> rows(list: RecyclerView, read: (View) -> T) = (0 until list.adapter!!.itemCount).map { i ->
        list.scrollToPosition(i)
        // The idle lets layout bind the row that was scrolled to, so the view holder lookup finds
        // it.
        TestUtil.idle(100)
        read(list.findViewHolderForAdapterPosition(i)!!.itemView)
    }

    @Test
    fun menuRowsShowDescriptionAndCountAndOpenSubMenu() {
        val main = logIn()
        val menu = main.findViewById<RecyclerView>(R.id.menu_list)
        waitFor("menu rows") { menu.adapter!!.itemCount == 2 }
        val shown = rows(menu) { row ->
            row.findViewById<TextView>(R.id.menu_name).text.toString() to row.findViewById<TextView>(R.id.menu_count).text.toString()
        }
        assertEquals(listOf("Sales" to "2", "Home" to "1"), shown)
        assertEquals(listOf("☰", "⌂"), rows(menu) { it.findViewById<TextView>(R.id.imageView).text.toString() })

        val logo = main.findViewById<View>(R.id.imgCompany)
        assertEquals(View.VISIBLE, logo.visibility)
        val menuCalls = RecordServer.requests.count { it.first == "Menu" }
        click(logo)
        // The reload counts only once a new Menu request has gone out and the rows are back to
        // two.
        waitFor("menu reloaded") { RecordServer.requests.count { it.first == "Menu" } > menuCalls && menu.adapter!!.itemCount == 2 }

        // Scrolling through every row binds row 1, so its view holder can be found for the click.
        rows(menu) { it }
        click(menu.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.placeHolder))
        assertEquals(SubMenuPage::class.java.name, nextStarted(main).component!!.className)
        // Tapping the second row stores its menu id on the shared User.
        assertEquals("M2", elvovik.manage.pms2.backend.User.instance.menuID)
    }

    @Test
    fun eachDashboardDrawsTheSumsOfTheServerRecords() {
        val main = logIn()
        val list = main.findViewById<RecyclerView>(R.id.dashboard_list)
        waitFor("dashboards") { list.adapter!!.itemCount == 7 }
        val orders = RecordServer.rows("P_ORDER")
        // Groups the orders by key and sums the column in each group. An unparsable value adds
        // 0.0, so rows with 10.50 and 4.00 under one key give 14.5.
        fun sums(key: (Map<String, String>) -> String, column: String) =
                orders.groupBy(key).mapValues { (_, rows) -> rows.sumOf { it.getValue(column).toDoubleOrNull() ?: 0.0 }.toFloat() }
        val byStatus = sums({ it.getValue("orders.STATUS") }, "orders.AMOUNT")
        // The first seven characters of the order date form the month key, and the sorted map puts
        // the months in the order the charts' x values follow.
        val byMonth = sums({ it.getValue("orders.ORDER_DATE").take(7) }, "orders.AMOUNT").toSortedMap()
        val qtyByMonth = sums({ it.getValue("orders.ORDER_DATE").take(7) }, "orders.QTY").toSortedMap()

        // Each dashboard row holds all seven chart views, and single() requires exactly one of
        // them to be visible.
        val charts = rows(list) { row ->
            listOf(R.id.pieChart, R.id.donutChart, R.id.barChart, R.id.lineChart, R.id.lineFillChart, R.id.polarChart, R.id.radarChart)
                    .map { row.findViewById<Chart<*>>(it) }.single { it.visibility == View.VISIBLE }
        }
        val pie = charts[0] as PieChart
        assertEquals(byStatus, pie.data.dataSet.values.associate { (it as PieEntry).label to it.value })
        assertTrue((charts[1] as PieChart).isDrawHoleEnabled)

        val bar = charts[2] as BarChart
        assertEquals(byMonth.values.toList(), bar.data.dataSets[0].values.map { it.y })
        // The bar x-axis formatter must turn each entry's x back into its month key.
        assertEquals(byMonth.keys.toList(), bar.data.dataSets[0].values.map { bar.xAxis.valueFormatter.getFormattedValue(it.x, bar.xAxis) })

        val line = charts[3] as LineChart
        assertEquals(qtyByMonth.values.toList(), line.data.dataSets[0].values.map { it.y })
        // Only the first label is checked: x 0 must name the earliest month.
        assertEquals(qtyByMonth.keys.first(), line.xAxis.valueFormatter.getFormattedValue(0f, line.xAxis))
        assertEquals(byMonth.values.toList(), (charts[4] as LineChart).data.dataSets[0].values.map { it.y })

        val polar = charts[5] as RadarChart
        val byPriority = sums({ it.getValue("orders.PRIORITY") }, "orders.QTY")
        assertEquals(byPriority, polar.data.dataSets[0].values.associate { (it as RadarEntry).data to it.value })
        // The priority labels are compared as sorted lists, so the order in which the chart places
        // them does not matter.
        assertEquals(byPriority.keys.sorted(), byPriority.keys.indices.map { polar.xAxis.valueFormatter.getFormattedValue(it.toFloat(), polar.xAxis) }.sorted())
        assertEquals(3, (charts[6] as RadarChart).data.dataSets[0].values.size)
    }
}
