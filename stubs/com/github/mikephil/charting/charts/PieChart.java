/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import java.util.List;

public class PieChart extends Chart<PieData> {
    private boolean usePercentValues = false;
    private boolean drawHole = true;
    private float holeRadius = 50f;
    private int holeColor = android.graphics.Color.WHITE;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }

    public boolean isUsePercentValuesEnabled() { return usePercentValues; }
    public void setUsePercentValues(boolean enabled) { usePercentValues = enabled; }
    public boolean isDrawHoleEnabled() { return drawHole; }
    public void setDrawHoleEnabled(boolean enabled) { drawHole = enabled; }
    public void setHoleRadius(float percent) { holeRadius = percent; }
    public void setHoleColor(int color) { holeColor = color; }
    /**
     * Both ignore their argument here, and no transparent circle or entry labels are drawn, unlike
     * MPAndroidChart.
     */
    public void setTransparentCircleRadius(float percent) { }
    public void setEntryLabelTextSize(float size) { }

    @Override
    protected void drawDataSet(Canvas canvas, List<? extends Entry> values, List<Integer> colors) {
        float total = 0f;
        for (Entry e : values) total += e.getY();
        if (total <= 0f) return;
        float r = Math.min(getWidth(), getHeight()) / 2f;
        // Slices start at zero degrees, three o'clock, here; MPAndroidChart's default rotation
        // starts them at 270, the top.
        float cx = getWidth() / 2f, cy = getHeight() / 2f, start = 0f;
        for (int i = 0; i < values.size(); i++) {
            float sweep = 360f * values.get(i).getY() / total;
            paint.setColor(colors.get(i % colors.size()));
            canvas.drawArc(cx - r, cy - r, cx + r, cy + r, start, sweep, true, paint);
            start += sweep;
        }
        if (drawHole) {
            paint.setColor(holeColor);
            canvas.drawCircle(cx, cy, r * holeRadius / 100f, paint);
        }
    }
}
