/*
 * A RecyclerView row holder for one scheduled entry that exposes its time, name, number, text and
 * icon views for binding. A tap anywhere on the row opens a popup menu anchored on the name view.
 * Picking the delete entry in that menu reports the row's current adapter position to the
 * deleteListener passed in at construction.
 */
package ru.allaro.fakecall.base.view

import android.support.v7.widget.PopupMenu
import android.support.v7.widget.RecyclerView
import android.view.MenuItem
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import org.jetbrains.anko.sdk25.coroutines.onClick

import ru.allaro.fakecall.R

class ScheduledItemHolder(view: View, private val deleteListener: (adapterPosition: Int) -> Unit) : RecyclerView.ViewHolder(view), PopupMenu.OnMenuItemClickListener {
    val date: TextView = view.findViewById<TextView>(R.id.time)
    val name: TextView = view.findViewById<TextView>(R.id.name)
    val number: TextView = view.findViewById<TextView>(R.id.number)
    val text: TextView = view.findViewById<TextView>(R.id.text)
    private val container: LinearLayout = view.findViewById(R.id.container)
    val icon: ImageView = view.findViewById(R.id.icon)

    init {
        view.onClick {
            showPopupMenu(view)
        }
    }

    override fun onMenuItemClick(item: MenuItem?): Boolean {
        // A null item compares unequal to the delete id, so it returns false without calling the
        // listener.
        val handled = item?.itemId == R.id.deleteSchedule
        if (handled) {
            // adapterPosition is read when the menu item is clicked, not kept from bind time, so
            // it follows rows that moved since.
            deleteListener(adapterPosition)
        }
        return handled
    }

    private fun showPopupMenu(view: View) {
        // The popup is anchored on the name view rather than the tapped row view.
        val popup = PopupMenu(view.context, name)
        val inflater = popup.menuInflater
        inflater.inflate(R.menu.cancel_popup_menu, popup.menu)
        popup.setOnMenuItemClickListener(this)
        popup.show()
    }
}
