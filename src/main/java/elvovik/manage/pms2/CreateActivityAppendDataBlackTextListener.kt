/*
 * Global layout listener that keeps a Spinner's selected item drawn in black; after each layout
 * pass it reapplies the color, because the spinner can rebuild its selected view.
 */
package elvovik.manage.pms2

import android.graphics.Color
import android.view.View
import android.view.ViewTreeObserver
import android.widget.Spinner
import android.widget.TextView

/**
 * view must be a Spinner whose selected view exists and is a TextView, or the casts throw.
 */
internal class CreateActivityAppendDataBlackTextListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Runs after every layout pass, so the selected item is repainted black each time.
     */
    override fun onGlobalLayout() {
        ((view as Spinner).selectedView as TextView).setTextColor(Color.BLACK)//btw it's always textview
    }


}
