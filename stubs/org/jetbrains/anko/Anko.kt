/*
 * Stand-in for the Anko view DSL, which is not served: the builders, layout params, view
 * properties and dialogs that the app's screens call, each making real Android views and dialogs.
 */
package org.jetbrains.anko

import android.app.Activity
import android.app.AlertDialog
import android.app.ProgressDialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.Spinner
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()
fun View.dip(value: Int): Int = context.dip(value)

/** Sets the alpha byte of a colour. */
fun Int.withAlpha(alpha: Int): Int = (this and 0x00FFFFFF) or (alpha shl 24)

open class _RelativeLayout(ctx: Context) : RelativeLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: RelativeLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = RelativeLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

open class _ScrollView(ctx: Context) : ScrollView(ctx) {
    fun <T : View> T.lparams(width: Int = matchParent, height: Int = wrapContent,
                             init: FrameLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = FrameLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

/** Adds the view to its parent, or makes it the activity's content at the top. */
fun <T : View> ViewManager.addTo(view: T, init: T.() -> Unit): T {
    // Unlike Anko, which also adds to an AnkoContext, this stub needs the receiver to be a
    // ViewGroup, or the cast throws ClassCastException.
    view.init()
    (this as ViewGroup).addView(view)
    return view
}

fun <T : View> Activity.setAsContent(view: T, init: T.() -> Unit): T {
    view.init()
    setContentView(view)
    return view
}

private val ViewManager.ctx: Context get() = (this as View).context

fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit): _RelativeLayout = setAsContent(_RelativeLayout(this), init)
fun Activity.verticalLayout(init: _LinearLayout.() -> Unit): _LinearLayout =
        setAsContent(_LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }, init)

fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): _RelativeLayout = addTo(_RelativeLayout(ctx), init)
fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout = addTo(_LinearLayout(ctx), init)
fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): _LinearLayout =
        addTo(_LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }, init)
fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}): _ScrollView = addTo(_ScrollView(ctx), init)
fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = addTo(TextView(ctx), init)
fun ViewManager.button(init: Button.() -> Unit = {}): Button = addTo(Button(ctx), init)
fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = addTo(ImageView(ctx), init)
fun ViewManager.view(init: View.() -> Unit = {}): View = addTo(View(ctx), init)
fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = addTo(EditText(ctx), init)
fun ViewManager.spinner(init: Spinner.() -> Unit = {}): Spinner = addTo(Spinner(ctx), init)
fun ViewManager.checkBox(init: CheckBox.() -> Unit = {}): CheckBox = addTo(CheckBox(ctx), init)
fun ViewManager.horizontalProgressBar(init: ProgressBar.() -> Unit = {}): ProgressBar =
        addTo(ProgressBar(ctx, null, android.R.attr.progressBarStyleHorizontal), init)

fun RelativeLayout.LayoutParams.centerHorizontally() = addRule(RelativeLayout.CENTER_HORIZONTAL)
fun RelativeLayout.LayoutParams.centerVertically() = addRule(RelativeLayout.CENTER_VERTICAL)
fun RelativeLayout.LayoutParams.alignParentTop() = addRule(RelativeLayout.ALIGN_PARENT_TOP)
fun RelativeLayout.LayoutParams.alignParentBottom() = addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
fun RelativeLayout.LayoutParams.alignParentLeft() = addRule(RelativeLayout.ALIGN_PARENT_LEFT)
fun RelativeLayout.LayoutParams.alignParentRight() = addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
fun RelativeLayout.LayoutParams.above(id: Int) = addRule(RelativeLayout.ABOVE, id)
fun RelativeLayout.LayoutParams.below(id: Int) = addRule(RelativeLayout.BELOW, id)

/**
 * Reads the left margin; Anko gives no usable getter for this property, nor for padding, textColor
 * or backgroundColor.
 */
var ViewGroup.MarginLayoutParams.margin: Int
    get() = leftMargin
    set(v) = setMargins(v, v, v, v)

var View.padding: Int
    get() = paddingLeft
    set(v) = setPadding(v, v, v, v)

/**
 * Gives 0 unless the background is a plain ColorDrawable.
 */
var View.backgroundColor: Int
    get() = (background as? ColorDrawable)?.color ?: 0
    set(v) = setBackgroundColor(v)

/**
 * Gives 0 here; Anko gives its resource properties no usable getter.
 */
var View.backgroundResource: Int
    get() = 0
    set(v) = setBackgroundResource(v)

var View.backgroundColorResource: Int
    get() = 0
    set(v) = setBackgroundColor(context.getColor(v))

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var ImageView.imageResource: Int
    get() = 0
    set(v) = setImageResource(v)

class AlertBuilder(ctx: Context) {
    val builder: AlertDialog.Builder = AlertDialog.Builder(ctx)
    var isCancelable: Boolean = true
        set(v) {
            field = v
            builder.setCancelable(v)
        }

    fun positiveButton(buttonText: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: CharSequence, title: CharSequence? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder =
        AlertBuilder(this).apply {
            builder.setMessage(message)
            if (title != null) builder.setTitle(title)
            init?.invoke(this)
        }

@Suppress("DEPRECATION")
fun Context.indeterminateProgressDialog(message: Int? = null, title: Int? = null): ProgressDialog =
        ProgressDialog(this).apply {
            isIndeterminate = true
            if (message != null) setMessage(getString(message))
            if (title != null) setTitle(getString(title))
            show()
        }
