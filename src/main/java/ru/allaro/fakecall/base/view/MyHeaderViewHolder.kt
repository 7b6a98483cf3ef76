/*
 * Holds the title TextView of a sticky section header, looked up once when the holder is created.
 */
package ru.allaro.fakecall.base.view

import android.view.View
import android.widget.TextView
import org.zakariya.stickyheaders.SectioningAdapter
import ru.allaro.fakecall.R

class MyHeaderViewHolder(itemView: View) : SectioningAdapter.HeaderViewHolder(itemView) {
    internal var titleTextView: TextView

    init {
        this.titleTextView = itemView.findViewById(R.id.title)
    }
}
