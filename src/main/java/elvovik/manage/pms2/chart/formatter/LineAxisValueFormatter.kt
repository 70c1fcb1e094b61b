/*
 * Labels an axis by indexing a list of strings with the truncated axis value, so 2.7 shows the
 * third string.
 */
package elvovik.manage.pms2.chart.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter

class LineAxisValueFormatter(private val mValues: ArrayList<String>) : IAxisValueFormatter {
    override fun getFormattedValue(value: Float, axis: AxisBase ): String {

        return mValues[value.toInt()]
    }

    val decimalDigits: Int
        get() = 0

}
