/*
 * Shows value labels with no decimals, but only for entries whose x value passes a replaceable
 * predicate.
 */
package elvovik.manage.pms2.chart.formatter

import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.DefaultValueFormatter
import com.github.mikephil.charting.utils.ViewPortHandler

class ChartValueFormatter : DefaultValueFormatter(0) {

    /**
     * By default every label shows; a predicate returning false blanks that entry's label.
     */
    var formatPredicate: (Float) -> Boolean = { true }

    override fun getFormattedValue(value: Float, entry: Entry?, dataSetIndex: Int, viewPortHandler: ViewPortHandler?): String {

        return if (formatPredicate(entry!!.x)) {
            super.getFormattedValue(value,entry,dataSetIndex,viewPortHandler)
        } else {
            ""
        }
    }
}
