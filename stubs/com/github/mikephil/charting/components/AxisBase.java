/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.components;

import com.github.mikephil.charting.formatter.IAxisValueFormatter;

public class AxisBase extends ComponentBase {
    public float mAxisMinimum = 0f;
    public float mAxisMaximum = 0f;
    private IAxisValueFormatter valueFormatter;
    private int labelCount = 6;
    private boolean drawLabels = true;
    private boolean drawGridLines = true;
    private float granularity = 1f;

    public IAxisValueFormatter getValueFormatter() { return valueFormatter; }
    public void setValueFormatter(IAxisValueFormatter formatter) { valueFormatter = formatter; }
    public int getLabelCount() { return labelCount; }
    /**
     * Neither overload clamps the count here, and the force flag is ignored; MPAndroidChart keeps
     * the count between 2 and 25.
     */
    public void setLabelCount(int count) { labelCount = count; }
    public void setLabelCount(int count, boolean force) { labelCount = count; }
    public void setDrawLabels(boolean enabled) { drawLabels = enabled; }
    public void setDrawGridLines(boolean enabled) { drawGridLines = enabled; }
    public void setGranularity(float granularity) { this.granularity = granularity; }
    public void enableGridDashedLine(float lineLength, float spaceLength, float phase) { }
    public void setDrawLimitLinesBehindData(boolean enabled) { }

    /** The label the formatter gives for an axis position, or the number itself. */
    public String getFormattedLabel(float value) {
        return valueFormatter == null ? String.valueOf(value) : valueFormatter.getFormattedValue(value, this);
    }
}
