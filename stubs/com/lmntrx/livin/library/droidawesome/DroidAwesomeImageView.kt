/* Stand-in for the icon-font image view (not served): draws the icon text it is given. */
package com.lmntrx.livin.library.droidawesome

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

class DroidAwesomeImageView(context: Context, attrs: AttributeSet? = null) : TextView(context, attrs) {
    init {
        gravity = Gravity.CENTER
    }

    fun setIcon(icon: String) {
        text = icon
    }

    fun setIcon(icon: String, size: Float, color: Int) {
        text = icon
        textSize = size
        setTextColor(color)
    }
}
