/*
 * Opens a date picker whenever the field gains focus, writes the chosen date into the field with
 * id uiId and saves it to the "TimeDate" shared preferences under "Date". When isTime is set, a
 * 24-hour time picker follows and saves its time under "Time". The field then shows the stored
 * date and time joined by a space. Every dismiss and cancel listener turns focusability off and
 * back on, which drops focus so a later tap raises a new focus change and reopens the picker.
 * owner.cal is replaced on each focus gain and seeds both pickers.
 */
package elvovik.manage.pms2

import android.app.DatePickerDialog
import android.content.Context
import android.content.DialogInterface
import android.content.SharedPreferences
import android.view.View
import android.widget.DatePicker
import android.widget.EditText

import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import java.util.Calendar

import elvovik.manage.pms2.model.ListStructure

internal class DateFieldFocusListener(private val editText: EditText, private val uiId: Int, private val listElement: ListStructure, private val isTime: Boolean, private val isRequired: Boolean, owner: CreateActivity) : View.OnFocusChangeListener {
    private val owner: CreateActivity

    init {
        this.owner = owner
    }

    override fun onFocusChange(p0: View?, hasFocus: Boolean) {
        if (hasFocus) {
            // A fresh Calendar each time means both pickers start at the current date and time
            // rather than at the last choice.
            owner.cal = Calendar.getInstance()
            var tpd: TimePickerDialog? = null

            val dpd = DatePickerDialog(owner, R.style.datepicker, object : DatePickerDialog.OnDateSetListener {
                override fun onDateSet(view: DatePicker, year: Int, month: Int, day: Int) {
                    val date: String
                    // The picker's month is zero-based, hence the +1; year 7, month index 2, day 9
                    // gives "7-03-09", since only month and day are zero-padded.
                    date = String.format("%d", year)+ "-" + String.format("%02d",month+1) + "-" + String.format("%02d",day)
                    // Looked up through owner by uiId, unlike the time-picker callbacks, which go
                    // through editText.
                    val field = owner.findViewById<View>(uiId) as EditText
                    val TimeDate: SharedPreferences = owner.getSharedPreferences("TimeDate", Context.MODE_PRIVATE)
                    val sp = TimeDate.edit()
                    // The date is stored so the later time callback can rebuild the full value
                    // from preferences.
                    sp.putString("Date",date)
                    sp.commit()
                    sp.apply()
                    field.setText(date)
                    field.setError(null) // remove error

                    if (isTime) {
                           // The time picker is built only after a date is set, so cancelling the
                           // date picker never asks for a time.
                           tpd = TimePickerDialog.newInstance(object: TimePickerDialog.OnTimeSetListener {
                               override fun onTimeSet(view: TimePickerDialog?, hourOfDay: Int, minute: Int, seconds: Int) {
                                   var time: String
                                   // Output is HH:mm:ss; hour 9, minute 5, second 0 gives
                                   // "09:05:00".
                                   time = String.format("%02d",hourOfDay) + ":" + String.format("%02d",minute) + ":" + String.format("%02d",seconds)
                                   val TimeDate: SharedPreferences = owner.getSharedPreferences("TimeDate", Context.MODE_PRIVATE)
                                   val sp = TimeDate.edit()
                                   sp.putString("Time",time)
                                   sp.commit()
                                   sp.apply()
                                   // Reads both halves back from preferences, using "" for a
                                   // missing key; editText.findViewById(uiId) finds a view only
                                   // when editText itself carries id uiId.
                                   editText.findViewById<EditText>(uiId).setText(TimeDate.getString("Date","")+" "+TimeDate.getString("Time",""))
                                   editText.findViewById<EditText>(uiId).setFocusableInTouchMode(false)
                                   editText.findViewById<EditText>(uiId).setFocusable(false)
                                   editText.findViewById<EditText>(uiId).setFocusableInTouchMode(true)
                                   editText.findViewById<EditText>(uiId).setFocusable(true)
                                   editText.findViewById<EditText>(uiId).setError(null) // remove error

                               }
                           },owner.cal.get(Calendar.HOUR_OF_DAY),owner.cal.get(Calendar.MINUTE),true)

                           // Closing the time picker clears the field's error even when no time
                           // was chosen.
                           tpd?.setOnDismissListener(object : DialogInterface.OnDismissListener {
                               override  fun onDismiss(dialogInterface:DialogInterface) {
                                   editText.findViewById<EditText>(uiId).setFocusableInTouchMode(false)
                                   editText.findViewById<EditText>(uiId).setFocusable(false)
                                   editText.findViewById<EditText>(uiId).setFocusableInTouchMode(true)
                                   editText.findViewById<EditText>(uiId).setFocusable(true)
                                   editText.findViewById<EditText>(uiId).setError(null) // remove error

                               }

                           })


                           tpd?.setOnCancelListener(object : DialogInterface.OnCancelListener {
                               override  fun onCancel(dialogInterface:DialogInterface) {
                                   editText.findViewById<EditText>(uiId).setFocusableInTouchMode(false)
                                   editText.findViewById<EditText>(uiId).setFocusable(false)
                                   editText.findViewById<EditText>(uiId).setFocusableInTouchMode(true)
                                   editText.findViewById<EditText>(uiId).setFocusable(true)
                                   editText.findViewById<EditText>(uiId).setError(null) // remove error

                               }

                           })

                           tpd?.setAccentColor(editText.resources.getColor(R.color.colorPrimaryDark,owner.theme))
                           // Shown through the activity's platform fragment manager under the tag
                           // "Datepickerdialog".
                           tpd?.show(owner.fragmentManager, "Datepickerdialog")
                    }
                }


            }, owner.cal.get(Calendar.YEAR), owner.cal.get(Calendar.MONTH), owner.cal.get(Calendar.DAY_OF_MONTH))


            // toggle focusability after the dialog closes so the field can be focused again

            dpd.setOnDismissListener(object : DialogInterface.OnDismissListener {
                // Also runs after a date is set, since the picker closes then; unlike the time
                // picker's listeners, this one leaves any error in place.
                override  fun onDismiss(dialogInterface:DialogInterface) {
                    editText.findViewById<EditText>(uiId).setFocusableInTouchMode(false)
                    editText.findViewById<EditText>(uiId).setFocusable(false)
                    editText.findViewById<EditText>(uiId).setFocusableInTouchMode(true)
                    editText.findViewById<EditText>(uiId).setFocusable(true)

                }
            })

            dpd.setOnCancelListener(object : DialogInterface.OnCancelListener {
                override  fun onCancel(dialogInterface:DialogInterface) {
                    editText.findViewById<EditText>(uiId).setFocusableInTouchMode(false)
                    editText.findViewById<EditText>(uiId).setFocusable(false)
                    editText.findViewById<EditText>(uiId).setFocusableInTouchMode(true)
                    editText.findViewById<EditText>(uiId).setFocusable(true)
                }
            })

            dpd.show()
        }
    }
}
