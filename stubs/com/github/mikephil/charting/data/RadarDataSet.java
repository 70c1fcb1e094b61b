/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IRadarDataSet;
import java.util.List;

public class RadarDataSet extends LineRadarDataSet<RadarEntry> implements IRadarDataSet {
    private boolean drawHighlightCircle = false;

    public RadarDataSet(List<RadarEntry> values, String label) { super(values, label); }
    public boolean isDrawHighlightCircleEnabled() { return drawHighlightCircle; }
    public void setDrawHighlightCircleEnabled(boolean enabled) { drawHighlightCircle = enabled; }
    /**
     * Does nothing; MPAndroidChart turns both highlight indicator lines on or off.
     */
    public void setDrawHighlightIndicators(boolean enabled) { }
}
