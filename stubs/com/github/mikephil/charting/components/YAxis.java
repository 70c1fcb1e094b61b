/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {
    /**
     * Ignored here; MPAndroidChart draws a zero line when enabled.
     */
    public void setDrawZeroLine(boolean enabled) { }
}
