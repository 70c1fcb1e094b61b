/* Stand-in for MPAndroidChart (not served): keeps what the app gives it and draws it plainly. */
package com.github.mikephil.charting.animation;

public class Easing {
    /**
     * Only two of the library's easing options exist here.
     */
    public enum EasingOption { Linear, EaseInOutQuad }
}
