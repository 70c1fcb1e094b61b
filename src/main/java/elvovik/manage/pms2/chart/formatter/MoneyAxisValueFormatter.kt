/*
 * Formats axis values as grouped numbers with one decimal and a trailing dollar sign, so 1234.56
 * gives "1,234.6 $" in an English default locale.
 */
package elvovik.manage.pms2.chart.formatter

import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import java.text.DecimalFormat

class MoneyAxisValueFormatter : IAxisValueFormatter {


    private val mFormat = DecimalFormat("###,###,###,##0.0")

    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        return mFormat.format(value) + " $"
    }
}
