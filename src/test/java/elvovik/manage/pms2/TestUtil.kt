/*
 * Helpers the Robolectric tests share: freezing frames so the main looper can go idle, moving that
 * looper's clock, and walking a view tree. Both walks drop a view that is not VISIBLE, together
 * with everything below it.
 */
package elvovik.manage.pms2

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

object TestUtil {
    /**
     * Frames run only as the clock moves: the screens' layout listeners change views on every
     * layout pass, which would otherwise never let the main looper go idle.
     */
    fun pauseFrames() = ShadowChoreographer.setPaused(true)

    /** Lets the main looper run for the given time: frames, delays and replies. */
    fun idle(millis: Long = 500) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)

    /** Every shown view below the given view, in layout order. */
    fun views(view: View): List<View> = when {
        view.visibility != View.VISIBLE -> emptyList()
        // The group comes before its children, so the list is in pre-order.
        view is ViewGroup -> listOf(view) + (0 until view.childCount).flatMap { views(view.getChildAt(it)) }
        else -> listOf(view)
    }

    /** The texts of every shown text view below the given view, in layout order. */
    fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        // EditText and Button extend TextView, so their texts count too; empty texts are skipped,
        // so a blank EditText adds nothing.
        view is TextView && view.text.isNotEmpty() -> listOf(view.text.toString())
        else -> emptyList()
    }
}
