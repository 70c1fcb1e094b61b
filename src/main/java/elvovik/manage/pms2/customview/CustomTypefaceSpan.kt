/*
 * Span that sets a given Typeface object on the paint, so text can use a font loaded at runtime;
 * the family name only goes to the superclass.
 */
package elvovik.manage.pms2.customview

import android.graphics.Paint
import android.graphics.Typeface
import android.text.TextPaint
import android.text.style.TypefaceSpan

/**
 * A span that draws its text in the given typeface.
 */
class CustomTypefaceSpan(family: String, private val newType: Typeface) : TypefaceSpan(family) {
    override fun updateDrawState(ds: TextPaint) = apply(ds)

    override fun updateMeasureState(paint: TextPaint) = apply(paint)

    /**
     * Drawing and measuring both set this typeface, so text width is measured in the font it is
     * drawn in.
     */
    private fun apply(paint: Paint) {
        paint.typeface = newType
    }
}
