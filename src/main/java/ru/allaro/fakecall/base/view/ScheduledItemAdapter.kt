/*
 * RecyclerView adapter for scheduled calls or scheduled SMS. isSms chooses the row layout, and
 * each holder gets deleteListener. Binding picks an icon by the item's subtype and fills in the
 * time, name and number.
 */
package ru.allaro.fakecall.base.view

import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import java.text.SimpleDateFormat
import ru.allaro.fakecall.R
import ru.allaro.fakecall.domain.ScheduledItem
import ru.allaro.fakecall.domain.SchedulledCallItem
import ru.allaro.fakecall.domain.SchedulledSMSItem

class ScheduledItemAdapter (val arrayList: MutableList<ScheduledItem> = mutableListOf(), val deleteListener: (Int) -> Unit, var isSms :Boolean=false) : RecyclerView.Adapter<ScheduledItemHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ScheduledItemHolder {
        val inflater = LayoutInflater.from(parent.context)
        val view :View
        // isSms is read only when a holder is created, so changing it later does not affect
        // holders that already exist.
        if (isSms) {
             view = inflater.inflate(R.layout.scheduled_item_sms, parent, false)
        } else {
             view = inflater.inflate(R.layout.scheduled_item, parent, false)

        }
        return ScheduledItemHolder(view,deleteListener)
    }



    override fun onBindViewHolder(holder: ScheduledItemHolder, position: Int) {
        val item = arrayList[position]

        // Only SMS rows set text. Other ScheduledItem subtypes keep whatever icon a reused holder
        // already had.
        if (item is SchedulledCallItem) {
            holder.icon.setImageResource(R.drawable.ic_phone_white_24dp)
        } else if (item is SchedulledSMSItem) {
            holder.icon.setImageResource(R.drawable.ic_message_white_24dp)
            holder.text.text = item.text
        }

        // Shows only the time of day in the default locale format and leaves out the calendar
        // date.
        holder.date.text = SimpleDateFormat.getTimeInstance().format(item.date)
        holder.name.text = item.name
        holder.number.text = item.number

    }

    override fun getItemCount(): Int {
        return arrayList.size
    }

}
