/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import java.util.List;

public class LineChart extends BarLineChartBase<LineData> {
    public LineChart(Context context) { super(context); }
    public LineChart(Context context, AttributeSet attrs) { super(context, attrs); }

    @Override
    protected void drawDataSet(Canvas canvas, List<? extends Entry> values, List<Integer> colors) {
        // Only a straight polyline is drawn here; MPAndroidChart by default also draws a circle
        // and a value at each point.
        if (values.isEmpty()) return;
        float unit = getWidth() / maxX();
        Path path = new Path();
        for (int i = 0; i < values.size(); i++) {
            Entry e = values.get(i);
            float x = e.getX() * unit;
            float y = getHeight() * (1f - e.getY() / maxY());
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        paint.setColor(colors.get(0));
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
