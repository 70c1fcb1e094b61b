/*
 * MPAndroidChart marker for a highlighted entry. On each highlight it writes the axis formatter's
 * x label and the rounded y value into the layout's text view, then lets the library measure the
 * marker and place it above the point.
 */
package elvovik.manage.pms2.chart.components

import android.content.Context
import android.widget.TextView

import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF

import java.text.DecimalFormat

import elvovik.manage.pms2.R

/**
 * Marker of a bar: the x label that the axis formatter gives and the y value.
 */
class XYMarkerView(context: Context, private val xAxisValueFormatter: IAxisValueFormatter) : MarkerView(context, R.layout.custom_marker_view) {
    private val tvContent: TextView = findViewById(R.id.tvContent)
    /**
     * "###.0" always shows one decimal and no leading zero: 12.34 gives 12.3, and 0.5 gives .5.
     */
    private val format = DecimalFormat("###.0")

    override fun refreshContent(e: Entry, highlight: Highlight?) {
        tvContent.text = "x: ${xAxisValueFormatter.getFormattedValue(e.x, null)}, y: ${format.format(e.y)}"
        // The text is set first, because the library measures the marker in super.refreshContent.
        super.refreshContent(e, highlight)
    }

    /**
     * Shifts left by half the width and up by the full height, which centres the marker over the
     * point with its bottom on it. A 200 by 80 marker moves by (-100, -80).
     */
    override fun getOffset(): MPPointF = MPPointF((-(width / 2)).toFloat(), (-height).toFloat())
}
