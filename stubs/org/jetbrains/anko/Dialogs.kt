// Stand-in for Anko (org.jetbrains.anko), which no registry serves: the alert builder and the
// view DSL that this app calls, written from its callers on the plain Android classes.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

class AlertBuilder(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    var title: CharSequence = ""
        set(value) {
            field = value
            builder.setTitle(value)
        }

    internal fun setView(view: View) {
        builder.setView(view)
    }

    internal fun setMessage(text: CharSequence) {
        builder.setMessage(text)
    }

    fun positiveButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
            positiveButton(ctx.getString(buttonTextResource), onClicked)

    fun negativeButton(buttonText: String, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
            negativeButton(ctx.getString(buttonTextResource), onClicked)

    fun show(): AlertDialog = builder.show()
}

fun Context.alert(message: String, title: String? = null, init: (AlertBuilder.() -> Unit)? = null): AlertBuilder {
    val alertBuilder = AlertBuilder(this)
    alertBuilder.setMessage(message)
    if (title != null) alertBuilder.title = title
    if (init != null) alertBuilder.init()
    return alertBuilder
}

fun Context.alert(init: AlertBuilder.() -> Unit): AlertBuilder = AlertBuilder(this).apply(init)

/** The views made by [dsl] are put in a frame that becomes the dialog's view. */
fun AlertBuilder.customView(dsl: ViewManager.() -> Unit) {
    // Views go into an extra FrameLayout, so several top-level views are accepted, while Anko
    // makes the one view dsl builds the dialog's view and throws on a second.
    val root = FrameLayout(ctx)
    root.dsl()
    setView(root)
}

private fun <T : View> ViewManager.addNew(view: T, init: T.() -> Unit): T {
    view.init()
    (this as ViewGroup).addView(view)
    return view
}

fun ViewManager.linearLayout(init: LinearLayout.() -> Unit): LinearLayout =
        addNew(LinearLayout((this as ViewGroup).context), init)

fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit): TextView =
        addNew(TextView((this as ViewGroup).context).apply { this.text = text }, init)

fun ViewManager.imageView(init: ImageView.() -> Unit): ImageView =
        addNew(ImageView((this as ViewGroup).context), init)

/**
 * This getter returns the whole gravity, vertical bits included, while Anko's getter always
 * throws.
 */
var LinearLayout.horizontalGravity: Int
    get() = gravity
    set(value) = setHorizontalGravity(value)

var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
