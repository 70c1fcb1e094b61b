/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.util.AttributeSet;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.RadarData;
import java.util.List;

public class RadarChart extends Chart<RadarData> {
    private final YAxis yAxis = new YAxis();

    public RadarChart(Context context) { super(context); }
    public RadarChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public YAxis getYAxis() { return yAxis; }

    @Override
    protected void drawDataSet(Canvas canvas, List<? extends Entry> values, List<Integer> colors) {
        if (values.isEmpty()) return;
        float max = yAxis.mAxisMaximum > 0 ? yAxis.mAxisMaximum : Math.max(1f, data.getYMax());
        float r = Math.min(getWidth(), getHeight()) / 2f;
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        Path path = new Path();
        for (int i = 0; i < values.size(); i++) {
            double angle = 2 * Math.PI * i / values.size() - Math.PI / 2;
            float len = r * Math.min(1f, values.get(i).getY() / max);
            float x = cx + (float) Math.cos(angle) * len, y = cy + (float) Math.sin(angle) * len;
            if (i == 0) path.moveTo(x, y); else path.lineTo(x, y);
        }
        path.close();
        // The shape is filled in the first color with no web behind it; MPAndroidChart draws the
        // web and by default only outlines the data.
        paint.setColor(colors.get(0));
        canvas.drawPath(path, paint);
    }
}
