/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import java.util.List;

public class LineDataSet extends LineRadarDataSet<Entry> implements ILineDataSet {
    private int circleColor;
    private float circleRadius = 8f;
    private boolean drawCircleHole = true;

    public LineDataSet(List<Entry> values, String label) { super(values, label); }
    public void setCircleColor(int color) { circleColor = color; }
    public float getCircleRadius() { return circleRadius; }
    /**
     * Kept as given; MPAndroidChart converts the radius from dp to pixels and ignores radii below
     * 1.
     */
    public void setCircleRadius(float radius) { circleRadius = radius; }
    public void setDrawCircleHole(boolean enabled) { drawCircleHole = enabled; }
}
