/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.Entry;
import java.util.List;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    /**
     * Both ignore their argument here; MPAndroidChart draws bar shadows and places value labels by
     * them.
     */
    public void setDrawBarShadow(boolean enabled) { }
    public void setDrawValueAboveBar(boolean enabled) { }

    @Override
    protected void drawDataSet(Canvas canvas, List<? extends Entry> values, List<Integer> colors) {
        float unit = getWidth() / maxX();
        float half = data.getBarWidth() * unit / 2f;
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            paint.setColor(colors.get(i % colors.size()));
            float x = e.getX() * unit;
            canvas.drawRect(x - half, getHeight() * (1f - e.getY() / maxY()), x + half, getHeight(), paint);
        }
    }
}
