// Stand-in for the parts of Anko this app calls (Anko is not served by any reachable registry):
// an alert builder over android.app.AlertDialog, View.find and TextView.textColor.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.widget.TextView

class AlertBuilder(private val builder: AlertDialog.Builder) {
    /**
     * Title and message read back the last value set, while Anko's builder properties throw on
     * read.
     */
    var title: CharSequence? = null
        set(value) { field = value; builder.setTitle(value) }
    var message: CharSequence? = null
        set(value) { field = value; builder.setMessage(value) }

    fun positiveButton(text: Int, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setPositiveButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(text: String, onClicked: (DialogInterface) -> Unit) {
        builder.setNegativeButton(text) { dialog, _ -> onClicked(dialog) }
    }

    fun build(): DialogInterface = builder.create()
}

fun Context.alert(init: AlertBuilder.() -> Unit) = AlertBuilder(AlertDialog.Builder(this)).apply(init)

fun <T : View> View.find(id: Int): T = findViewById<T>(id)

/**
 * Reading gives currentTextColor here, while Anko's textColor getter throws.
 */
var TextView.textColor: Int
    get() = currentTextColor
    set(value) = setTextColor(value)
