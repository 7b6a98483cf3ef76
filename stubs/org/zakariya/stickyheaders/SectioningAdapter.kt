// Stand-in for the sticky-headers library (not served by any reachable registry): a RecyclerView
// adapter that lays out sections as a header row followed by their item rows.
package org.zakariya.stickyheaders

import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup

abstract class SectioningAdapter : RecyclerView.Adapter<SectioningAdapter.ViewHolder>() {
    open class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)
    open class ItemViewHolder(itemView: View) : ViewHolder(itemView)
    open class HeaderViewHolder(itemView: View) : ViewHolder(itemView)

    abstract fun getNumberOfSections(): Int
    abstract fun getNumberOfItemsInSection(sectionIndex: Int): Int
    abstract fun doesSectionHaveHeader(sectionIndex: Int): Boolean
    /** Footers are not laid out by this stand-in. */
    abstract fun doesSectionHaveFooter(sectionIndex: Int): Boolean
    abstract fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): ItemViewHolder
    abstract fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): HeaderViewHolder
    abstract fun onBindItemViewHolder(itemViewHolder: ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int)
    abstract fun onBindHeaderViewHolder(headerViewHolder: HeaderViewHolder?, sectionIndex: Int, headerType: Int)

    /** Adapter position -> (section, index in section), the header being index -1. */
    private fun locate(position: Int): Pair<Int, Int> {
        var start = 0
        for (section in 0 until getNumberOfSections()) {
            val header = if (doesSectionHaveHeader(section)) 1 else 0
            val end = start + header + getNumberOfItemsInSection(section)
            if (position < end) return Pair(section, position - start - header)
            start = end
        }
        throw IndexOutOfBoundsException("position $position")
    }

    override fun getItemCount() = (0 until getNumberOfSections()).sumBy {
        getNumberOfItemsInSection(it) + if (doesSectionHaveHeader(it)) 1 else 0
    }

    override fun getItemViewType(position: Int) = if (locate(position).second < 0) HEADER else ITEM

    /**
     * Headers and items are always created and bound with type 0, whereas the library passes each
     * section's declared user types.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder =
            if (viewType == HEADER) onCreateHeaderViewHolder(parent, 0) else onCreateItemViewHolder(parent, 0)

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val (section, index) = locate(position)
        if (index < 0) onBindHeaderViewHolder(holder as HeaderViewHolder, section, 0)
        else onBindItemViewHolder(holder as ItemViewHolder, section, index, 0)
    }

    fun notifyAllSectionsDataSetChanged() = notifyDataSetChanged()

    private companion object {
        const val HEADER = 0
        const val ITEM = 1
    }
}
