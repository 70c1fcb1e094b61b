/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }
}
