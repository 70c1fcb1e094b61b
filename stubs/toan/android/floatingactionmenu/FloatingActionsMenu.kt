/*
 * Stand-in for the floating action menu (not served): a toggle button that shows and hides the
 * action buttons laid out in it.
 */
package toan.android.floatingactionmenu

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.View
import android.widget.Button
import android.widget.LinearLayout

open class FloatingActionButton(context: Context, attrs: AttributeSet? = null) : Button(context, attrs) {
    fun setIcon(resId: Int) = setCompoundDrawablesWithIntrinsicBounds(resId, 0, 0, 0)

    fun setIcon(icon: Drawable?) = setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null)
}

class FloatingActionsMenu(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    interface OnFloatingActionsMenuUpdateListener {
        fun onMenuExpanded()
        fun onMenuCollapsed()
    }

    private val toggle = FloatingActionButton(context).apply { text = "+" }
    private var listener: OnFloatingActionsMenuUpdateListener? = null
    var isExpanded = false
        private set

    init {
        orientation = VERTICAL
    }

    override fun onFinishInflate() {
        super.onFinishInflate()
        addView(toggle)
        toggle.setOnClickListener { if (isExpanded) collapse() else expand() }
        showButtons()
    }

    fun setIcon(icon: Drawable?) = toggle.setIcon(icon)

    fun setOnFloatingActionsMenuUpdateListener(listener: OnFloatingActionsMenuUpdateListener) {
        this.listener = listener
    }

    fun expand() {
        if (isExpanded) return
        isExpanded = true
        showButtons()
        listener?.onMenuExpanded()
    }

    fun collapse() {
        if (!isExpanded) return
        isExpanded = false
        showButtons()
        listener?.onMenuCollapsed()
    }

    fun removeButton(button: FloatingActionButton) = removeView(button)

    /**
     * Expanding and collapsing in this stub only switch the other children between VISIBLE and
     * GONE at once, unlike the library menu, which animates its action buttons in and out.
     */
    private fun showButtons() {
        for (i in 0 until childCount) {
            val child = getChildAt(i)
            if (child !== toggle) child.visibility = if (isExpanded) View.VISIBLE else View.GONE
        }
    }
}
