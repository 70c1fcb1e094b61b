/*
 * Switches an EditText between empty editing and a filled display: gaining focus clears it, and
 * losing focus while empty fills it back in.
 */
package elvovik.manage.pms2

import android.util.Log
import android.view.View
import android.widget.EditText
import kotlin.jvm.internal.Ref
import elvovik.manage.pms2.model.ListStructure

internal class CreateActivityConstructViewFocusListener(private val loadedValue: Ref.ObjectRef<*>, private val listElement: ListStructure, private val activity: CreateActivity) : View.OnFocusChangeListener {

    override fun onFocusChange(v: View?, hasFocus: Boolean) {
        val edittext = v as EditText

        if (!hasFocus) {
            val inputstring = edittext.text.toString()
            Log.d("inputstirng ", inputstring)
            if (inputstring == "") {
                // The refill is the loaded value when the activity has a selected object,
                // otherwise it is the element's default_value.
                edittext.setText(if (!activity.selectedObject.isEmpty())
                    loadedValue.element as String
                else
                    listElement.default_value)
            }
        } else {
            edittext.setText("")
        }
    }
}
