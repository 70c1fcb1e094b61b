/*
 * Marker popup for an MPAndroidChart chart that shows the highlighted entry's value as a whole
 * number, placed centered just above the touched point.
 */
package elvovik.manage.pms2.chart.components

import android.content.Context
import android.widget.TextView
import com.github.mikephil.charting.components.MarkerView
import com.github.mikephil.charting.data.Entry
import com.github.mikephil.charting.highlight.Highlight
import com.github.mikephil.charting.utils.MPPointF
import elvovik.manage.pms2.R

class PieMarker(context : Context, layoutResource : Int) : MarkerView(context, layoutResource) {

    lateinit var mOffset: MPPointF
    private val tvContent: TextView = findViewById<TextView>(R.id.tvContent)
    override fun refreshContent(e: Entry, highlight: Highlight?) {
        println("e = " + e)
        // toInt truncates toward zero, so 12.7 shows "12" and -3.9 shows "-3".
        tvContent.text = "" + e.y.toInt()
        super.refreshContent(e, highlight)
    }
    override fun getOffset(): MPPointF {
        // Recomputed on every call from the current size: an 80 by 40 view gets (-40, -40),
        // centering it horizontally with its bottom edge on the point.
        mOffset = MPPointF((-(width / 2 )).toFloat(), (-(height)).toFloat())
        return mOffset
    }
}
