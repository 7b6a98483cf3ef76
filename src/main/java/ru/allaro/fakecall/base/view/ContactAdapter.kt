/*
 * Turns a list of contacts into lettered sections for a sticky-header list and binds each
 * section's header and contact rows. setPeople builds the sections and triggers the refresh, and
 * the SectioningAdapter overrides then read the section list for counts and binding. Each row
 * shows a loaded image or, failing that, a tinted default icon. A click passes the contact to
 * clickListener, and a long press opens a delete menu that calls deleteListener.
 */
package ru.allaro.fakecall.base.view

import android.annotation.SuppressLint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.support.v7.widget.PopupMenu
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.util.Locale
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onLongClick
import org.jetbrains.anko.textColor
import org.zakariya.stickyheaders.SectioningAdapter
import ru.allaro.fakecall.R
import ru.allaro.fakecall.config.Config
import ru.allaro.fakecall.domain.Contact
import ru.allaro.fakecall.util.ColorPicker
import ru.allaro.fakecall.util.ImageUtils

class ContactAdapter(val clickListener: (Contact) -> Unit, val deleteListener: (Contact) -> Unit) : SectioningAdapter() {
    private var people: List<Contact>? = null
    private var locale: Locale = Locale.getDefault()

    /**
     * Rebuilt from scratch by each setPeople call. Every section gets exactly one header and no
     * footer.
     */
    private var sections = ArrayList<Section>()

    companion object {
        val USE_DEBUG_APPEARANCE = false
    }

    fun setPeople(people: List<Contact>) {
        this.people = people

        sections.clear()
        // Starts as the zero character, so the first contact always opens a new section.
        var alpha: Char = 0.toChar()
        var currentSection: Section? = null
        // Consecutive contacts sharing the same first character go into one section
        for (person in people) {
            // Only runs of adjacent contacts are merged, and the case of the first letter counts.
            // For example, "Anna", "Alex", a nameless contact, then "Bob" gives the sections A
            // (2), # (1) and B (1). Another "Amy" after "Bob" would open a second A section.
            val firstChar = if (person.name.isNullOrEmpty()) '#' else person.name!!.toCharArray()[0]
            if (firstChar != alpha) {
                currentSection?.let { sections.add(it) }
                currentSection = Section()
                currentSection.alpha = firstChar.toString()
                alpha = firstChar
            }
            currentSection?.people?.add(person)
        }
        // Closes the last open section. An empty list leaves no sections.
        currentSection?.let { sections.add(it) }

        // Refreshes every section, because sections may have been added, removed or resized.
        notifyAllSectionsDataSetChanged()
    }

    override fun getNumberOfSections(): Int {
        return sections.size
    }

    override fun getNumberOfItemsInSection(sectionIndex: Int): Int {
        return sections[sectionIndex].people.size
    }

    override fun doesSectionHaveHeader(sectionIndex: Int): Boolean {
        return true
    }

    override fun doesSectionHaveFooter(sectionIndex: Int): Boolean {
        return false
    }

    override fun onCreateItemViewHolder(parent: ViewGroup?, itemType: Int): ItemViewHolder {
        val contactView = LayoutInflater.from(parent?.context).inflate(R.layout.contact_item, parent, false)
        return ContactHolder(contactView)
    }

    override fun onCreateHeaderViewHolder(parent: ViewGroup?, headerType: Int): HeaderViewHolder {
        val v = LayoutInflater.from(parent!!.context).inflate(R.layout.contact_header, parent, false)
        return MyHeaderViewHolder(v)
    }

    @SuppressLint("SetTextI18n")
    override fun onBindItemViewHolder(itemViewHolder: ItemViewHolder?, sectionIndex: Int, itemIndex: Int, itemType: Int) {
        val s = sections[sectionIndex]
        val item = s.people[itemIndex]
        val holder = itemViewHolder as ContactHolder

        // A contact with a null or empty name is shown by its number.
        holder.name.text = if (item.name.isNullOrEmpty()) item.number else item.name
        // Visibility is reset on each bind because holders are reused. Otherwise a recycled row
        // could keep the previous contact's image panel.
        holder.defaultIconPanel.visibility = View.VISIBLE
        holder.customIconPanel.visibility = View.GONE

        if (item.imageUrl != null) {
            holder.defaultIconPanel.visibility = View.GONE
            holder.customIconPanel.visibility = View.VISIBLE

            ImageUtils.getImage(item.imageUrl!!)?.let {
                holder.imageIcon.setImageBitmap(it)
            } ?: run {
                // An image that fails to load shows the default icon, not a recycled row's bitmap.
                holder.defaultIconPanel.visibility = View.VISIBLE
                holder.customIconPanel.visibility = View.GONE
                holder.iconBackground.background?.colorFilter = PorterDuffColorFilter(ColorPicker.getColor(item.id.toInt()), PorterDuff.Mode.SRC_IN)
            }
        } else {
            // The tint comes from the contact id, so a given contact keeps the same background
            // color.
            holder.iconBackground.background?.colorFilter = PorterDuffColorFilter(ColorPicker.getColor(item.id.toInt()), PorterDuff.Mode.SRC_IN)
        }

        // Listeners are set again on each bind so that they capture this row's current contact,
        // not the one a recycled holder showed before.
        holder.container.onClick {
            clickListener(item)
        }
        holder.container.onLongClick {
            showPopupMenu(holder.itemView, holder.name, item)
        }
    }

    private fun showPopupMenu(view: View, anchor: View, contact: Contact) {
        val popup = PopupMenu(view.context, anchor)
        val inflater = popup.getMenuInflater()
        inflater.inflate(R.menu.delete_popup_menu, popup.getMenu())
        popup.setOnMenuItemClickListener({
            // Only the delete item calls deleteListener and returns true to consume the click.
            // Other menu items are left unhandled.
            if (it?.itemId == R.id.deleteSchedule) {
                deleteListener(contact)
                return@setOnMenuItemClickListener true
            }
            return@setOnMenuItemClickListener false
        })
        popup.show()
    }

    @SuppressLint("SetTextI18n")
    override fun onBindHeaderViewHolder(headerViewHolder: HeaderViewHolder?, sectionIndex: Int, headerType: Int) {
        val s = sections[sectionIndex]
        val viewHolder = headerViewHolder as MyHeaderViewHolder
        if (USE_DEBUG_APPEARANCE) {
            viewHolder.itemView.setBackgroundColor(0x55ffffff)
            // Debug mode indents each header by two spaces per section index, so section 3 gets
            // six spaces.
            viewHolder.titleTextView.text = pad(sectionIndex * 2) + s.alpha
        } else {
            viewHolder.titleTextView.textColor = Config.accentColor
            viewHolder.titleTextView.text = s.alpha
        }
    }

    private fun capitalize(s: String?): String {
        // Null or empty input gives an empty string. Otherwise only the first character is
        // uppercased, using the stored locale.
        if (s == null || s.length <= 0) return ""
        return s.substring(0, 1).toUpperCase(locale) + s.substring(1)
    }

    private fun pad(spaces: Int): String {
        val b = StringBuilder()
        // Appends nothing when spaces is zero or negative.
        for (i in 0..spaces - 1) {
            b.append(' ')
        }
        return b.toString()
    }

    /**
     * One header letter (or '#') together with the contacts listed under it.
     */
    private class Section {
        internal var alpha: String? = null
        internal var people = ArrayList<Contact>()
    }
}
