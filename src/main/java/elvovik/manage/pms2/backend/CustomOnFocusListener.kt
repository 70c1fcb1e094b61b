/*
 * Focus listener that sets the given hint on the given text field every time the field gains or
 * loses focus.
 */
package elvovik.manage.pms2.backend

import android.view.View
import android.widget.TextView

class CustomOnFocusListener(val field: TextView, val hint: String) : View.OnFocusChangeListener {
    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        when (hasFocus) {
            true -> {
                field.hint = hint
            }
            false -> {
                field.hint = hint
            }
        }
    }
}
