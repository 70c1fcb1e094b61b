/*
 * Returns an empty string for every axis value, so an axis using it shows no labels.
 */
package elvovik.manage.pms2.chart.formatter

import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

class GeneralAxisValueFormatter(private val chart: BarLineChartBase<*>) : IAxisValueFormatter {
    override fun getFormattedValue(value: Float, axis: AxisBase?) = ""
}
