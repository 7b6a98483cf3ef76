/*
 * Backs both schedule tabs; isSms, fixed at construction, picks the table and is passed back to
 * the view with each list and dialog. load caches the sorted rows in items, and the cancel flow
 * uses positions into that cache. preCancel asks the view to confirm, then deleteSchedule removes
 * the row, has the view cancel a call's alarm and reloads.
 */
package ru.allaro.fakecall.base.presenter

import android.content.Intent
import android.support.v4.app.Fragment
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.kotlinextensions.from
import com.raizlabs.android.dbflow.sql.language.SQLite
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.allaro.fakecall.CreateEditScheduleActivity
import ru.allaro.fakecall.domain.ScheduledItem
import ru.allaro.fakecall.domain.SchedulledCallItem
import ru.allaro.fakecall.domain.SchedulledCallItem_Table
import ru.allaro.fakecall.domain.SchedulledSMSItem
import ru.allaro.fakecall.domain.SchedulledSMSItem_Table
import ru.allaro.fakecall.event.UpdateSchedulesEvent

/** Scheduled calls, or scheduled SMS when [isSms], in time order; reloads on [UpdateSchedulesEvent]. */
class ScheduledListPresenter<V : ScheduledListPresenter.View>(private val isSms: Boolean) : MvpBasePresenter<V>() {
    interface View : MvpView {
        fun showScheduledList(scheduledItemList: List<ScheduledItem>, isSms: Boolean)
        fun showCancelDialog(index: Int, name: String, isSms: Boolean)
        fun cancelSchedule(item: ScheduledItem)
    }

    /**
     * The last loaded list. Positions given to preCancel and deleteSchedule index into it, so they
     * must come from the list currently shown.
     */
    private var items: List<ScheduledItem> = emptyList()

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onUpdateSchedules(event: UpdateSchedulesEvent) = load()

    fun load() {
        items = if (isSms) {
            // Ascending date, so the earliest schedule comes first.
            SQLite.select().from(SchedulledSMSItem::class).orderBy(SchedulledSMSItem_Table.date, true).queryList()
        } else {
            SQLite.select().from(SchedulledCallItem::class).orderBy(SchedulledCallItem_Table.date, true).queryList()
        }
        view.showScheduledList(items, isSms)
    }

    fun preCancel(position: Int) {
        val item = items[position]
        // The label is the name when it is non-empty, else the number, else an empty string; a
        // nameless item with number 555-3 gives '555-3'.
        view.showCancelDialog(position, (if (item.name.isNullOrEmpty()) item.number else item.name) ?: "", isSms)
    }

    fun deleteSchedule(index: Int) {
        val item = items[index]
        // javaClass is the concrete subclass, so the adapter and database belong to the call or
        // SMS table.
        FlowManager.getModelAdapter(item.javaClass).delete(item, FlowManager.getWritableDatabaseForTable(item.javaClass))
        // Only a call's alarm is cancelled: an SMS alarm whose row is gone shows nothing.
        if (!isSms) view.cancelSchedule(item)
        // Reloading rebuilds items, so the positions match the view again.
        load()
    }

    fun createSchedule() {
        val fragment = view as Fragment
        // The flag tells the schedule form which kind of schedule it creates.
        fragment.startActivity(Intent(fragment.activity, CreateEditScheduleActivity::class.java).putExtra("isSms", isSms))
    }
}
