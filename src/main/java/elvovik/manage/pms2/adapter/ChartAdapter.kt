/*
 * Shows a scrolling list of dashboard charts: each DashboardProperty becomes one row built from
 * the row_chart layout, which holds seven chart views of four kinds. On bind, the row's
 * grapic_show_type string picks the one view that is shown and the renderer that fills it. The
 * other views are hidden, so a recycled row never keeps a chart from an earlier item. Each
 * renderer reads the item's data rows, turning group_sum strings into floats and pairing them with
 * group_label or group_month_label. It then styles the chart, hands it the data and starts a 1400
 * ms animation.
 */
package elvovik.manage.pms2.adapter

import android.content.Context
import android.graphics.Color
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import com.github.mikephil.charting.animation.Easing
import com.github.mikephil.charting.charts.BarChart
import com.github.mikephil.charting.charts.LineChart
import com.github.mikephil.charting.charts.PieChart
import com.github.mikephil.charting.charts.RadarChart
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.components.Description
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.data.BarData
import com.github.mikephil.charting.data.BarDataSet
import com.github.mikephil.charting.data.BarEntry
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet
import com.github.mikephil.charting.data.PieData
import com.github.mikephil.charting.data.PieDataSet
import com.github.mikephil.charting.data.PieEntry
import com.github.mikephil.charting.data.RadarData
import com.github.mikephil.charting.data.RadarDataSet
import com.github.mikephil.charting.data.RadarEntry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.formatter.PercentFormatter
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet
import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet
import com.github.mikephil.charting.utils.ColorTemplate

import elvovik.manage.pms2.R
import elvovik.manage.pms2.chart.components.PieMarker
import elvovik.manage.pms2.chart.components.XYMarkerView
import elvovik.manage.pms2.chart.formatter.BarAxisFormatter
import elvovik.manage.pms2.chart.formatter.LineAxisValueFormatter
import elvovik.manage.pms2.chart.model.DashboardProperty

/**
 * The context serves the no-data string and the marker views; rows map one-to-one, by position, to
 * entries of dashBoardList.
 */
class ChartAdapter(private val context: Context, private val dashBoardList: List<DashboardProperty>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    /**
     * Carries no fields: every bind looks its views up again with findViewById on itemView.
     */
    class ViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {

    }

    override fun getItemCount(): Int {
        return dashBoardList.size
    }

    /**
     * Inflates with the parent's context, which shadows the constructor's; attachToRoot is false
     * because RecyclerView attaches the row itself, while passing parent still gives the row
     * layout params from it.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val context = parent.context
        val inflater = LayoutInflater.from(context)
// Inflate the custom layout
        val contactView = inflater.inflate(R.layout.row_chart, parent, false)

// Return a new holder instance
        return ChartAdapter.ViewHolder(contactView)
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chart: DashboardProperty = dashBoardList[position]
        println("chart =" +chart)
        holder.itemView.findViewById<TextView>(R.id.chartTitle).text = chart.basic_properties.dash_description
        // All seven views are set on every bind, so only the view whose type string matches stays
        // visible; a type that matches none leaves every chart hidden and shows only the title.
        holder.itemView.findViewById<PieChart>(R.id.pieChart).visibility = if (chart.basic_properties.grapic_show_type == "pie_chart") View.VISIBLE else View.GONE
        holder.itemView.findViewById<BarChart>(R.id.barChart).visibility = if (chart.basic_properties.grapic_show_type == "bar_chart") View.VISIBLE else View.GONE
        holder.itemView.findViewById<PieChart>(R.id.donutChart).visibility = if (chart.basic_properties.grapic_show_type == "doughnut_chart") View.VISIBLE else View.GONE
        holder.itemView.findViewById<LineChart>(R.id.lineChart).visibility = if (chart.basic_properties.grapic_show_type == "line_chart") View.VISIBLE else View.GONE
        holder.itemView.findViewById<LineChart>(R.id.lineFillChart).visibility = if (chart.basic_properties.grapic_show_type == "line_fill_chart") View.VISIBLE else View.GONE
        holder.itemView.findViewById<RadarChart>(R.id.polarChart).visibility = if (chart.basic_properties.grapic_show_type == "polar_chart") View.VISIBLE else View.GONE
        holder.itemView.findViewById<RadarChart>(R.id.radarChart).visibility = if (chart.basic_properties.grapic_show_type == "radar_chart") View.VISIBLE else View.GONE

        // Picks the renderer for the visible view; the boolean gives a hole for doughnut_chart and
        // a fill for line_fill_chart, polar_chart and radar_chart share one renderer, and no
        // branch runs for an unknown type.
        when {
            chart.basic_properties.grapic_show_type == "pie_chart" -> {
                holder.itemView.findViewById<PieChart>(R.id.pieChart).visibility = View.VISIBLE

                renderPieChart(holder.itemView.findViewById<PieChart>(R.id.pieChart), chart, false)
            }
            chart.basic_properties.grapic_show_type == "doughnut_chart" -> {
                holder.itemView.findViewById<PieChart>(R.id.donutChart).visibility = View.VISIBLE
                renderPieChart(holder.itemView.findViewById<PieChart>(R.id.donutChart), chart, true)
            }
            chart.basic_properties.grapic_show_type == "bar_chart" -> {
                holder.itemView.findViewById<BarChart>(R.id.barChart).visibility = View.VISIBLE
                renderBarChart(holder.itemView.findViewById<BarChart>(R.id.barChart), chart)
            }
            chart.basic_properties.grapic_show_type == "line_chart" -> {
                holder.itemView.findViewById<LineChart>(R.id.lineChart).visibility = View.VISIBLE
                renderLineChart(holder.itemView.findViewById<LineChart>(R.id.lineChart), chart, false)
            }
            chart.basic_properties.grapic_show_type == "line_fill_chart" -> {
                holder.itemView.findViewById<LineChart>(R.id.lineFillChart).visibility = View.VISIBLE
                renderLineChart(holder.itemView.findViewById<LineChart>(R.id.lineFillChart), chart, true)
            }
            chart.basic_properties.grapic_show_type == "polar_chart" -> {
                holder.itemView.findViewById<RadarChart>(R.id.polarChart).visibility = View.VISIBLE
                renderRadarChart(holder.itemView.findViewById<RadarChart>(R.id.polarChart), chart)
            }
            chart.basic_properties.grapic_show_type == "radar_chart" -> {
                holder.itemView.findViewById<RadarChart>(R.id.radarChart).visibility = View.VISIBLE
                renderRadarChart(holder.itemView.findViewById<RadarChart>(R.id.radarChart), chart)
            }
        }
    }

    /**
     * Plots one point per data row in list order at x = 0, 1, 2 and so on, and collects
     * group_month_label at the same index; for example, three rows with sums "5", "" and "12" give
     * points (0,5), (1,0) and (2,12).
     */
    private fun renderLineChart(brokenLineGraph: LineChart, dashboard: DashboardProperty, isFilled: Boolean) {
        val labels = ArrayList<String>()
        val xValues = ArrayList<Entry>()
        var x = 0.0f

        dashboard.data.forEach{
            println("brokenline = " + it.toString())
            labels.add(it.group_month_label)
            // A null or empty sum becomes 0; any other text must parse as a number, or toFloat
            // throws NumberFormatException and the bind fails.
            var floatSUm = if(it.group_sum.isNullOrEmpty()) 0f else it.group_sum.toFloat()
            println("brokenline floatSUm = "+ floatSUm)
            xValues.add(Entry(x, floatSUm))
            x += 1.0f
        }


        // create a dataset and give it a type
        val set1 = LineDataSet(xValues, "DataSet 1")

        // fillAlpha only shows when isFilled is true, since it shades the area drawn by
        // setDrawFilled.
        set1.fillAlpha = 110
        set1.color = Color.BLACK
        set1.setCircleColor(Color.BLACK)
        set1.lineWidth = 1f
        set1.circleRadius = 3f
        set1.setDrawCircleHole(false)
        set1.valueTextSize = 8f
        set1.setDrawFilled(isFilled)

        val dataSets = ArrayList<ILineDataSet>()
        dataSets.add(set1) // add the datasets

        // create a data object with the datasets
        val data = LineData(dataSets)
        // set data
        brokenLineGraph.data = data

        // The description text repeats the row title set in onBindViewHolder.
        brokenLineGraph.legend.form = Legend.LegendForm.LINE
        val desc = Description()
        desc.text = dashboard.basic_properties.dash_description
        brokenLineGraph.description = desc

        brokenLineGraph.setNoDataText(context.resources.getString(R.string.no_data))

        brokenLineGraph.isTouchEnabled = true
        brokenLineGraph.isDragEnabled = true
        brokenLineGraph.setScaleEnabled(true)

        val leftAxis = brokenLineGraph.axisLeft
        leftAxis.mAxisMinimum = 0f
        leftAxis.mAxisMaximum = 1000f
        leftAxis.enableGridDashedLine(10f, 10f, 0f)
        leftAxis.setDrawZeroLine(false)
        leftAxis.setDrawLimitLinesBehindData(true)

        // The formatter receives labels whose positions match the x values given to the points
        // above.
        brokenLineGraph.xAxis.valueFormatter = LineAxisValueFormatter(labels)

        val rightAxis = brokenLineGraph.axisRight
        rightAxis.isEnabled = false

        val xAxis = brokenLineGraph.xAxis
        xAxis.position = XAxis.XAxisPosition.BOTTOM

        brokenLineGraph.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad)

    }

    /**
     * Builds one slice per row with a positive sum, labelled by group_label, and shows each as a
     * share of the total; isDonut only turns the hole on, while the hole radius and transparent
     * circle are set either way.
     */
    private fun renderPieChart(pie: PieChart, dashboard: DashboardProperty, isDonut: Boolean) {
        println("go this piechart ${isDonut}")
        // With percent values on, the PercentFormatter below prints each slice's share, so sums 30
        // and 70 show as 30 % and 70 %.
        pie.setUsePercentValues(true)
        // A text size of 0 hides the names drawn on the slices, leaving them to the legend.
        pie.setEntryLabelTextSize(0f)
        val desc = Description()
        desc.text = dashboard.basic_properties.dash_description
        pie.description = desc

        pie.isDrawHoleEnabled = isDonut
        pie.setHoleRadius(42f)
        pie.setPadding(8, 8, 8, 8)
        pie.setTransparentCircleRadius(2f)

        // A transparent hole lets the row background show through a doughnut.
        pie.setHoleColor(Color.TRANSPARENT)

        pie.marker = PieMarker(context, R.layout.custom_marker_view)

        val l = pie.legend
        l?.verticalAlignment = Legend.LegendVerticalAlignment.TOP
        l?.horizontalAlignment = Legend.LegendHorizontalAlignment.LEFT
        l?.orientation = Legend.LegendOrientation.VERTICAL

        val table = dashboard.data
        val entries = ArrayList<PieEntry>()
        // Slices keep list order among the kept rows; a sum that is not empty but not a number
        // makes toFloat throw NumberFormatException.
        for (i in 0 until table.size) {
            val tb = table[i]
            // An empty sum, like zero and negative sums, gets no slice.
            if(tb.group_sum.isNotEmpty() && tb.group_sum.toFloat() > 0) {
                entries.add(PieEntry(tb.group_sum.toFloat(), tb.group_label))
            }
        }

        val dataSet = PieDataSet(entries, "")
        // Three palettes are joined into one color list, which the data set reuses from the start
        // when there are more slices than colors.
        dataSet.setColors((ColorTemplate.JOYFUL_COLORS + ColorTemplate.COLORFUL_COLORS + ColorTemplate.LIBERTY_COLORS).toList())
        dataSet.setDrawValues(true)

        val data = PieData(dataSet)
        data.setValueFormatter(PercentFormatter())
        data.setValueTextSize(20f)
        data.setValueTextColor(Color.WHITE)

        pie.setData(data)

        pie.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad)
    }

    /**
     * Draws one spoke per data row in list order, valued by its sum; both polar_chart and
     * radar_chart come here and look the same, with axis labels taken from group_label by index.
     */
    private fun renderRadarChart(rChart: RadarChart, dBoard: DashboardProperty) {
        val xAxis = rChart.xAxis
        xAxis.xOffset = 0f
        xAxis.yOffset = 0f
        xAxis.textSize = 8f

        val t = dBoard.data
        val values = ArrayList<RadarEntry>()

        for (i in 0 until t.size) {
            val data = t[i]
            // An empty sum plots as 0, as in the line chart.
            val floatSum = if(data.group_sum.isNullOrEmpty()) 0f else data.group_sum.toFloat()
            values.add(RadarEntry(floatSum, data.group_label))
        }

        val set1 = RadarDataSet(values, "")
        set1.color = Color.rgb(103, 110, 129)
        set1.fillColor = Color.rgb(103, 110, 129)
        set1.setDrawFilled(true)
        set1.fillAlpha = 180
        set1.lineWidth = 2f
        set1.isDrawHighlightCircleEnabled = true
        set1.setDrawHighlightIndicators(false)
        set1.setDrawValues(true)

        val sets = ArrayList<IRadarDataSet>()
        sets.add(set1)

        val data = RadarData(sets)
        data.setValueTextSize(8f)
        // This call applies to every set in the data, so it overrides set1's setDrawValues(true)
        // and no values are drawn on the web.
        data.setDrawValues(false)
        data.setValueTextColor(Color.WHITE)
        rChart.data = data

        // t2 is the same list as t, so the labels and the sort below act on the rows already used
        // for the entries.
        val t2 = dBoard.data
        val labels = ArrayList<String>()
        t2.forEach {
            labels.add(it.group_label)
        }

        xAxis.valueFormatter = object : IAxisValueFormatter {

            val mFactors = labels

            val decimalDigits: Int
                get() = 0

            // Maps an axis position to a label by index, wrapping with modulo: with three labels,
            // position 4 gives the label at index 1.
            override fun getFormattedValue(value: Float, axis: AxisBase): String {
                return mFactors[value.toInt() % mFactors.size]
            }
        }


        val yAxis = rChart.yAxis
        yAxis.mAxisMinimum = 0f
        // The sort runs after entries and labels are built, so this chart's order is unchanged,
        // but it reorders the item's own data list in place; a later bind of the same item then
        // draws spokes by descending sum, with empty sums ranked as 0.
        if(t2.count() > 1) {
            // largest sum first, so the axis maximum can be taken from the head
            t2.sortByDescending {
                if(it.group_sum.isNullOrEmpty()) 0f else it.group_sum.toFloat()
            }
        }
        // The radar scale tops out at the largest sum. For example, sums 4, 9 and 2 give a maximum
        // of 9. No data, or only empty sums, give 0.
        yAxis.mAxisMaximum = t2.firstOrNull()?.group_sum?.toFloatOrNull() ?: 0f
        yAxis.textSize = 8f
        // Asks for five y-axis labels; false lets the library adjust the count instead of forcing
        // exactly five.
        yAxis.setLabelCount(5, false)
        yAxis.setDrawLabels(true)

        val l = rChart.legend
        l.isEnabled = false

        val description = rChart.description
        description.isEnabled = false

        rChart.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad)
    }

    /**
     * Styles the chart and x axis, then fills it through setData; one BarAxisFormatter instance
     * serves both the x-axis labels and the XYMarkerView, so the two read labels from the same
     * source.
     */
    private fun renderBarChart(bChart: BarChart, dBoard: DashboardProperty) {
        bChart.setDrawBarShadow(false)
        bChart.setDrawValueAboveBar(true)
        bChart.setMaxVisibleValueCount(60)
        bChart.getDescription().setEnabled(false)
        bChart.setPinchZoom(false)
        bChart.setDrawGridBackground(false)
        val xAxisFormatter: BarAxisFormatter = BarAxisFormatter(bChart, dBoard)
        val xAxis: XAxis = bChart.getXAxis()
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM)
        xAxis.setDrawGridLines(false)
        // Granularity 1 keeps labels on whole x values, matching the integer positions setData
        // gives bars; the label count asks for one label per data row, including rows setData
        // later drops.
        xAxis.setGranularity(1f)
        xAxis.setLabelCount(dBoard.data.size)
        xAxis.setValueFormatter(xAxisFormatter)

        val l: Legend = bChart.getLegend()
        l.setVerticalAlignment(Legend.LegendVerticalAlignment.BOTTOM)
        l.setHorizontalAlignment(Legend.LegendHorizontalAlignment.RIGHT)
        l.setOrientation(Legend.LegendOrientation.HORIZONTAL)
        l.setDrawInside(false)
        l.setForm(Legend.LegendForm.SQUARE)
        l.setFormSize(9f)
        l.setTextSize(11f)
        l.setXEntrySpace(4f)
        // The legend stays disabled, so the settings above have no visible effect.
        l.setEnabled(false)

        // create a custom MarkerView
        val mv: XYMarkerView = XYMarkerView(context, xAxisFormatter)
        mv.setChartView(bChart) // For bounds control
        bChart.setMarker(mv) // Set the marker to the chart
        setData(dBoard, bChart)
        bChart.animateXY(1400, 1400, Easing.EasingOption.EaseInOutQuad, Easing.EasingOption.EaseInOutQuad)
    }

    /**
     * Keeps rows with a non-empty sum above 0 and places them at x = 1, 2, 3 in list order, since
     * count is raised before each use; sums "5", "", "0" and "8" with labels A to D give bars
     * (1,5) and (2,8) and the set label "A,D". A non-numeric sum makes toFloat in the filter throw
     * NumberFormatException.
     */
    private fun setData(dBoard: DashboardProperty, barC: BarChart) {
        // keep only entries with a positive, non-empty sum
        val tt = dBoard.data
                .filter { it.group_sum.length > 0 }
                .filter { it.group_sum.toFloat() > 0 }
        val values = ArrayList<BarEntry>()
        var count = 0
        var legendMsg = ""
        tt.forEach { data ->
            val sum = data.group_sum.toFloat()
            count++
            if(sum > 0) {
                legendMsg += data.group_label + ","
                values.add(BarEntry(count.toFloat(), data.group_sum.toFloat()))
                println("bardata =" + values)
            }
        }
        // dropLast(1) strips the trailing comma; with no bars the label stays empty.
        val set1 = BarDataSet(values, legendMsg.dropLast(1))
        set1.setDrawIcons(false)
        set1.setColors(
        *ColorTemplate.JOYFUL_COLORS + ColorTemplate.COLORFUL_COLORS + ColorTemplate.LIBERTY_COLORS)
        val dataSets = ArrayList<IBarDataSet>()
        dataSets.add(set1)
        val data = BarData(dataSets)
        data.setValueTextSize(10f)
        // This later setColors replaces the joined palette set above, so bars use the material
        // colors, repeated from the start when there are more bars than colors.
        set1.setColors(*ColorTemplate.MATERIAL_COLORS)
        // With bars one x unit apart, a width of 0.8 leaves a 0.2 gap between neighbours.
        data.setBarWidth(0.8f)

        barC.setData(data)
    }
}
