/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.utils;

/**
 * Holds nothing; MPAndroidChart's class tracks the chart's content area, offsets and zoom.
 */
public class ViewPortHandler {
}
