// Stand-in for Anko's click listeners (Anko is not served by any reachable registry): plain
// listeners that run the handler on the main thread.
package org.jetbrains.anko.sdk25.coroutines

import android.view.View

/**
 * Handlers run at once inside the listener, not launched as coroutines as in Anko.
 */
fun View.onClick(handler: (View?) -> Unit) = setOnClickListener { handler(it) }

/** The long press is consumed, so it does not also count as a click. */
fun View.onLongClick(handler: (View?) -> Unit) = setOnLongClickListener { handler(it); true }
