/* Stand-in for Anko's onTouch listener helper: calls the handler for every touch. */
package org.jetbrains.anko.sdk25.coroutines

import android.view.MotionEvent
import android.view.View

fun View.onTouch(returnValue: Boolean = false, handler: (v: View, event: MotionEvent) -> Unit) {
    // Calls the handler directly; Anko launches it as a coroutine in the UI context.
    setOnTouchListener { v, event ->
        handler(v, event)
        returnValue
    }
}
