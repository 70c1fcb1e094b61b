/*
 * Turns vertical drags in a RecyclerView into adapter moves, and horizontal swipes into a delete
 * confirmation dialog. onMove passes both positions straight to the adapter. onSwiped keeps the
 * swiped position and, depending on the dialog result, asks the adapter to remove that row or to
 * restore it. onChildDraw fades the row while it is being swiped.
 */
package elvovik.manage.pms2.itemSlide

import android.content.Context
import android.graphics.Canvas
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper

import com.afollestad.materialdialogs.MaterialDialog

import elvovik.manage.pms2.R

class ItemTouchHelperCallback(val adapter : ItemTouchHelperAdapter, val context: Context) : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP.or(ItemTouchHelper.DOWN), ItemTouchHelper.LEFT.or(ItemTouchHelper.RIGHT)) {

    val ALPHA_FULL = 1.0f
    val ALPHA_MAGNIFICATION = 1.2f

    override fun onMove(recyclerView: RecyclerView, holder: RecyclerView.ViewHolder, target: RecyclerView.ViewHolder): Boolean {
        adapter.onMoveItem(holder.adapterPosition,target.adapterPosition)
        return true
    }

    override fun onSwiped(holder: RecyclerView.ViewHolder, direction: Int) {
        // Captured now so every dialog callback acts on the row that was swiped.
        val fromPos = holder.adapterPosition
        val msg = context.resources.getString(R.string.confirm_delete)
        MaterialDialog.Builder(context)
                .title(R.string.attention)
                .content(msg)
                .positiveText(R.string.next)
                .onPositive { dialog, _ ->
                    adapter.onRemoveItem(fromPos)
                    dialog.dismiss()
                }
                .negativeText(android.R.string.cancel)
                .onNegative { dialog, _ ->
                    adapter.onResumeItem(fromPos) //還原
                    dialog.dismiss()
                }
                .cancelListener{ adapter.onResumeItem(fromPos) }
                .build().show()
    }

    override fun onChildDraw(c: Canvas, recyclerView: RecyclerView, viewHolder: RecyclerView.ViewHolder, dX: Float, dY: Float, actionState: Int, isCurrentlyActive: Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            // Alpha falls 1.2 times faster than the swipe distance grows: at dX 250 on a
            // 1000px-wide row, alpha is 1 - 0.25 * 1.2 = 0.7, and it reaches 0 at about 83% of the
            // width.
            val alpha = ALPHA_FULL - Math.abs(dX) / viewHolder.itemView.width.toFloat() * ALPHA_MAGNIFICATION
            viewHolder.itemView.alpha = alpha
            viewHolder.itemView.translationX = dX
        } else {
            super.onChildDraw(c, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
            viewHolder.itemView.alpha = ALPHA_FULL
        }
    }
}
