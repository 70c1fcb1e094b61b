/*
 * Adapts a Kotlin lambda to SwipeRefreshLayout's refresh listener and calls it on each refresh.
 */
package elvovik.manage.pms2

import android.support.v4.widget.SwipeRefreshLayout

class RefreshListenerWrapper(private val function: () -> Unit) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        function()
    }
}
