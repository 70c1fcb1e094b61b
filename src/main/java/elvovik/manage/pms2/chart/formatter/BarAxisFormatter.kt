/*
 * Maps x-axis positions to labels from the dashboard's data rows, where position 1 is the first
 * row. The label field used depends on the dashboard's period type, read again on every call.
 */
package elvovik.manage.pms2.chart.formatter

import com.github.mikephil.charting.charts.BarLineChartBase
import com.github.mikephil.charting.components.AxisBase
import com.github.mikephil.charting.formatter.IAxisValueFormatter
import elvovik.manage.pms2.chart.model.DashboardProperty
import elvovik.manage.pms2.chart.model.Data

class BarAxisFormatter(private val chart: BarLineChartBase<*>,
    private val dashBoard: DashboardProperty) : IAxisValueFormatter {
    private var datas: List<Data> = ArrayList<Data>()
    init {
        datas = dashBoard.data
        println("datas size = ${datas.size}")
    }
    override fun getFormattedValue(value: Float, axis: AxisBase?): String {
        val rValue = value - 1
        println("value ${rValue}")

        println("getType = ${dashBoard.others_properties.period_type}")
        val type = if(dashBoard.others_properties.period_type.isNullOrEmpty()){
            ""
        }else{
            dashBoard.others_properties.period_type
        }

        // Axis positions are 1-based; anything outside the data gets no label
        val index = rValue.toInt()
        if (index < 0 || index >= datas.size) {
            return ""
        }
        val data = datas[index]

        println("data element = ${data}")

      // Only an exact, case-sensitive "yearly" or "monthly" picks the year or month label; any
      // other type uses group_label.
      return if(type.isNullOrEmpty()){
          data.group_label
        }else if(type.equals("yearly")){
          data.group_year_label
       }else if(type.equals("monthly")){
          data.group_month_label
       } else{
          data.group_label
       }
    }
}
