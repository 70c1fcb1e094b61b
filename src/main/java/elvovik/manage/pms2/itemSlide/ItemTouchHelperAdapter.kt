/*
 * Hooks a list adapter implements so dragging, removing and restoring rows act on its data by
 * position.
 */
package elvovik.manage.pms2.itemSlide

interface ItemTouchHelperAdapter {
    fun onMoveItem(from: Int, to: Int)
    fun onRemoveItem(from: Int)
    fun onResumeItem(from: Int)
}
