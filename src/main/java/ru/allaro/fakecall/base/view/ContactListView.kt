/*
 * Fragment that lists contacts in a sticky-header RecyclerView, passes user actions to
 * ContactListPresenter and gets results back through showContactList. onViewCreated sets up the
 * add button and the list, then asks the presenter to load everything. Each change in search text
 * reloads with that query. Deleting a contact first asks the user to confirm in a dialog.
 */
package ru.allaro.fakecall.base.view

import android.app.AlertDialog
import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.zakariya.stickyheaders.StickyHeaderLayoutManager
import ru.allaro.fakecall.R
import ru.allaro.fakecall.base.presenter.ContactListPresenter
import ru.allaro.fakecall.config.Config
import ru.allaro.fakecall.domain.Contact

class ContactListView : BaseFragment<ContactListView, ContactListPresenter<ContactListView>>(), ContactListPresenter.View, SearchView.OnQueryTextListener {

    /**
     * Last search text, kept so that a repeated identical query does not reload; it starts empty,
     * so an initial empty query is skipped.
     */
    private var lastQuery = ""

    override fun createPresenter(): ContactListPresenter<ContactListView> {
        return ContactListPresenter()
    }


    /**
     * Built together with the fragment: the first callback opens editing for the contact, and the
     * second asks for confirmation before deleting it.
     */
    private val listAdapter =
            ContactAdapter(
                    { contact -> presenter.editContact(contact) }, { contact ->
                // ask for confirmation before deleting the contact
                val dialog = activity.alert {
                    // The dialog names the contact by its name, or by its number when the name is
                    // null or empty, e.g. name "" with number "555" shows "555".
                    message = getString(R.string.delete_sure_contact, if (contact.name.isNullOrEmpty()) {
                        contact.number
                    } else {
                        contact.name
                    })
                    positiveButton(getString(android.R.string.yes)) {
                        presenter.deleteContact(activity, contact)
                    }
                    negativeButton(getString(android.R.string.no)) {

                    }
                }.build() as AlertDialog
                // Buttons are recoloured once the dialog is shown, because AlertDialog creates its
                // buttons only then.
                dialog.setOnShowListener {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Config.accentColor)
                    dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Config.accentColor)
                }
                dialog.show()
            })


    override fun showContactList(contactDataList: List<Contact>) {
        // An empty result hides the list and shows the no-data text without touching the adapter,
        // so the adapter keeps its previous contacts while hidden.
        if (contactDataList.isEmpty()) {
            view!!.findViewById<RecyclerView>(R.id.contactList).visibility = View.GONE
            view!!.findViewById<TextView>(R.id.noDataView).visibility = View.VISIBLE
        } else {
            view!!.findViewById<RecyclerView>(R.id.contactList).visibility = View.VISIBLE
            view!!.findViewById<TextView>(R.id.noDataView).visibility = View.GONE
            listAdapter.setPeople(contactDataList)
            // Refreshes every section and header, not only changed rows.
            listAdapter.notifyAllSectionsDataSetChanged()
        }

    }

    fun showFab() {
        // view!! throws when the fragment currently has no view.
        view!!.findViewById<FloatingActionButton>(R.id.addContact)?.show()

    }


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.contact_list_fragment, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<FloatingActionButton>(R.id.addContact).backgroundTintList = ColorStateList.valueOf(Config.accentColor)
        view.findViewById<FloatingActionButton>(R.id.addContact).onClick { presenter.createContact() }
        presenter.load()


        val contactList = view.findViewById<RecyclerView>(R.id.contactList)
        val manager = StickyHeaderLayoutManager()

        contactList.layoutManager = manager
        contactList.adapter = listAdapter
        // Keeps up to 20 off-screen rows ready to reuse, so quick scrolling back does not rebind
        // them.
        contactList.setItemViewCacheSize(20)
        contactList.isDrawingCacheEnabled = true
        contactList.drawingCacheQuality = View.DRAWING_CACHE_QUALITY_HIGH
    }

    override fun onQueryTextSubmit(query: String): Boolean {
        return false
    }

    /**
     * Returning false leaves the rest of the query handling to SearchView.
     */
    override fun onQueryTextChange(query: String): Boolean {
        if (lastQuery != query) {
            presenter.load(query)
            lastQuery = query
        }
        return false
    }

}
