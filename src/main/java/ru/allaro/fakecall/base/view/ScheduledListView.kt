/*
 * An abstract fragment that lists scheduled entries of one kind; the subclass's presenter decides
 * whether they are calls or SMS. onViewCreated asks the presenter to load and wires the list and
 * the add button, and the presenter answers through showScheduledList. Deletion flows from a row
 * popup through presenter.preCancel to showCancelDialog, and a yes answer calls
 * presenter.deleteSchedule. cancelSchedule drops the pending alarm for an item.
 */
package ru.allaro.fakecall.base.view

import android.app.AlarmManager
import android.app.AlertDialog
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.DividerItemDecoration
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk25.coroutines.onClick

import ru.allaro.fakecall.R
import ru.allaro.fakecall.base.presenter.ScheduledListPresenter
import ru.allaro.fakecall.config.Config
import ru.allaro.fakecall.domain.ScheduledItem
import ru.allaro.fakecall.util.getCallInterfaceActivityClass

abstract class ScheduledListView : BaseFragment<ScheduledListView, ScheduledListPresenter<ScheduledListView>>(), ScheduledListPresenter.View {
    /**
     * The lambda reads presenter only when a row is deleted, so building the adapter here, before
     * the presenter exists, is fine.
     */
    private val listAdapter = ScheduledItemAdapter(
            deleteListener = { position -> presenter.preCancel(position) }
    )

    override fun showScheduledList(scheduledItemList: List<ScheduledItem>, isSms: Boolean) {
        // The empty branch only swaps visibility, so the adapter keeps its previous rows while the
        // list is hidden.
        if(scheduledItemList.isEmpty()) {
            view!!.findViewById<RecyclerView>(R.id.scheduledList).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.noDataView).visibility = View.VISIBLE
        }
        else {
            view!!.findViewById<RecyclerView>(R.id.scheduledList).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.noDataView).visibility = View.GONE
            // The flag is set before notifyDataSetChanged so that rebound rows use the new mode.
            listAdapter.isSms = isSms
            // The contents are replaced in place, so the adapter keeps the same list object.
            listAdapter.arrayList.clear()
            listAdapter.arrayList.addAll(scheduledItemList)
            listAdapter.notifyDataSetChanged()
        }
    }

    fun showFab() {
        // The nullable lookup skips show() when the layout has no createSchedule button.
        view!!.findViewById<FloatingActionButton?>(R.id.createSchedule)?.show()
    }

    override fun showCancelDialog(index: Int, name: String, isSms: Boolean) {
        val dialog = activity!!.alert {
            if(isSms) {
                message = getString(R.string.delete_sure_sms, name)
            }
            else {
                message = getString(R.string.delete_sure_call, name)
            }
            // Only the yes button deletes; the no button just dismisses.
            positiveButton (getString(android.R.string.yes)) {
                presenter.deleteSchedule(index)
            }
            negativeButton(getString(android.R.string.no)) {

            }
        }.build() as AlertDialog
        // Button colours are set once the dialog is shown, because getButton returns null before
        // then.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Config.accentColor);
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Config.accentColor);
        }
        dialog.show()
    }

    override fun cancelSchedule(item: ScheduledItem) {
        val alarmManager = activity!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // PendingIntents are matched by request code and intent target, not extras, so a bare
        // intent to the call activity finds the registered one.
        val intent = Intent(activity!!, getCallInterfaceActivityClass(activity!!))
        // toInt() keeps only the low 32 bits of the id; for example, 4294967297 becomes 1.
        val alarmIntent = PendingIntent.getActivity(activity!!, item.id.toInt(), intent, PendingIntent.FLAG_ONE_SHOT)
        // This cancels the PendingIntent token itself and then removes any alarm set with it.
        alarmIntent.cancel()
        alarmManager.cancel(alarmIntent)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.scheduled_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // load may answer at once; showScheduledList then fills listAdapter, which is attached
        // just below, so its rows still appear.
        presenter.load()

        val layoutManager = LinearLayoutManager(context)
        view!!.findViewById<RecyclerView>(R.id.scheduledList).layoutManager = layoutManager
        view!!.findViewById<RecyclerView>(R.id.scheduledList).adapter = listAdapter
        val dividerItemDecoration = DividerItemDecoration(activity!!,
                layoutManager.orientation)
        view!!.findViewById<RecyclerView>(R.id.scheduledList).addItemDecoration(dividerItemDecoration)
        registerForContextMenu(view!!.findViewById<RecyclerView>(R.id.scheduledList))

        // The add button is tinted with the configured accent colour, the same colour used for the
        // dialog buttons.
        view!!.findViewById<FloatingActionButton>(R.id.createSchedule).backgroundTintList = ColorStateList.valueOf(Config.accentColor)
        view!!.findViewById<FloatingActionButton>(R.id.createSchedule).onClick {
            presenter.createSchedule()
        }
    }
}
