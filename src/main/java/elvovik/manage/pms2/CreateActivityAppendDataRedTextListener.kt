/*
 * Global layout listener that keeps a Spinner's selected item drawn in red; after each layout pass
 * it reapplies the color, because the spinner can rebuild its selected view.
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
internal class CreateActivityAppendDataRedTextListener(private val view: View) : ViewTreeObserver.OnGlobalLayoutListener {

    /**
     * Runs after every layout pass, so the selected item is repainted red each time.
     */
    override fun onGlobalLayout() {
        ((view as Spinner).selectedView as TextView).setTextColor(Color.RED)//btw it's always textview
    }


}
