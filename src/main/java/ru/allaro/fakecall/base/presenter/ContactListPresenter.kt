/*
 * Runs the caller list for its fragment view. Every load queries the Contact table and hands the
 * whole result to showContactList. The last query text is kept, so reloads after a save event or a
 * delete keep the current filter. New callers are made in the caller form, while picking an
 * existing caller opens the schedule form with its id.
 */
package ru.allaro.fakecall.base.presenter

import android.app.Activity
import android.content.Intent
import android.support.v4.app.Fragment
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.kotlinextensions.from
import com.raizlabs.android.dbflow.sql.language.SQLite
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode
import ru.allaro.fakecall.CreateEditContactActivity
import ru.allaro.fakecall.CreateEditScheduleActivity
import ru.allaro.fakecall.domain.Contact
import ru.allaro.fakecall.domain.Contact_Table

/** Saved callers sorted by name, filtered by the last search text; reloads when a caller is saved. */
class ContactListPresenter<V : ContactListPresenter.View> : MvpBasePresenter<V>() {
    interface View : MvpView {
        fun showContactList(contactDataList: List<Contact>)
    }

    /**
     * Empty until the first search, which gives the pattern '%%' and so matches every non-null
     * name.
     */
    private var query = ""

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onContactSaved(contact: Contact) = load()

    fun load() = load(query)

    fun load(query: String) {
        this.query = query
        view.showContactList(SQLite.select().from(Contact::class)
                .where(Contact_Table.name.like("%$query%"))
                .orderBy(Contact_Table.name, true)
                .queryList())
    }

    fun createContact() {
        // The view is the fragment the presenter is attached to, and its activity is the start
        // point for the new screen.
        val fragment = view as Fragment
        fragment.startActivity(Intent(fragment.activity, CreateEditContactActivity::class.java))
    }

    fun editContact(contact: Contact) {
        val fragment = view as Fragment
        fragment.startActivity(Intent(fragment.activity, CreateEditScheduleActivity::class.java).putExtra("contactId", contact.id))
    }

    fun deleteContact(activity: Activity, contact: Contact) {
        FlowManager.getModelAdapter(Contact::class.java).delete(contact, FlowManager.getWritableDatabaseForTable(Contact::class.java))
        // Reloads with the kept query, so the list stays filtered after the delete.
        load()
    }
}
