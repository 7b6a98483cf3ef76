/*
 * Exercises the callers tab of MainActivity end to end: adding callers through the caller form,
 * the lettered sections and icons of the list, the search box, long-press delete, and tapping a
 * caller to schedule a call. Each test gets a fresh MainActivity from the field initializer and
 * reads the list back as the texts of its rows, section headers included.
 */
package ru.allaro.fakecall

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.SearchView
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import ru.allaro.fakecall.base.view.ContactListView
import ru.allaro.fakecall.domain.Contact
import ru.allaro.fakecall.domain.SchedulledCallItem

@RunWith(RobolectricTestRunner::class)
class ContactListTest {
    /**
     * JUnit builds a new instance for each test, so every test starts on a new activity.
     */
    private val main = start(MainActivity::class.java)

    private fun callers() = tab(main, ContactListView::class.java)

    private fun list() = callers().findViewById<RecyclerView>(R.id.contactList)

    /**
     * Opens the caller form from the callers tab FAB, fills in name and number, optionally picks
     * an image and a voice, and saves. The form must close, and idle then runs the work that the
     * save posted.
     */
    private fun addCaller(name: String, number: String, picked: Boolean = false) {
        callers().findViewById<View>(R.id.addContact).performClick()
        val editor = next(main, CreateEditContactActivity::class.java)
        type(editor, R.id.nameInput, name)
        type(editor, R.id.numberInput, number)
        if (picked) {
            pick(editor, R.id.selectImageButton, "image")
            pick(editor, R.id.voiceInput, "voice")
        }
        click(editor, R.id.save)
        assertTrue(editor.isFinishing)
        idle()
    }

    /**
     * Depth-first search of the view tree for the SearchView that onCreateOptionsMenu adds as a
     * menu action view; null when there is none.
     */
    private fun search(view: View): SearchView? = view as? SearchView
            ?: (view as? ViewGroup)?.let { group -> (0 until group.childCount).mapNotNull { search(group.getChildAt(it)) }.firstOrNull() }

    @Test
    fun addedCallersAreListedInSectionsByName() {
        // An empty table shows the no-data view.
        assertEquals(View.VISIBLE, callers().findViewById<View>(R.id.noDataView).visibility)
        addCaller("bob", "555-2")
        addCaller("Anna", "555-1", picked = true)
        addCaller("", "555-3")
        addCaller("Adam", "555-4")

        // Sorted by name, with a header for each first letter as typed. The nameless caller comes
        // first under '#' and is shown by its number, and the lowercase name gets its own 'b'
        // header.
        assertEquals(listOf("#", "555-3", "A", "Adam", "Anna", "b", "bob"), shows(list()))
        // Index 4 is the picked caller's row, since headers are list children too.
        val anna = list().getChildAt(4)
        // A picked image swaps the default icon for the custom one, and the caller without a
        // picked image keeps the default.
        assertEquals(listOf(View.GONE, View.VISIBLE), listOf(R.id.defaultIconPanel, R.id.customIconPanel).map { anna.findViewById<View>(it).visibility })
        assertEquals(View.VISIBLE, list().getChildAt(3).findViewById<View>(R.id.defaultIconPanel).visibility)
    }

    @Test
    fun searchReloadsTheFilteredCallers() {
        addCaller("Anna", "555-1")
        addCaller("Bob", "555-2")
        val searchView = search(main.window.decorView)!!

        // 'an' matches only the name that contains it in either case; 'zz' matches nothing and
        // shows the no-data view; an empty query lists everyone again.
        searchView.setQuery("an", false)
        assertEquals(listOf("A", "Anna"), shows(list()))
        searchView.setQuery("zz", false)
        assertEquals(View.VISIBLE, callers().findViewById<View>(R.id.noDataView).visibility)
        searchView.setQuery("", false)
        assertEquals(listOf("A", "Anna", "B", "Bob"), shows(list()))
    }

    @Test
    fun longPressDeletesACaller() {
        addCaller("", "555-3")
        addCaller("Bob", "555-2")
        // Child 1 is the nameless caller's row, right after its '#' header.
        list().getChildAt(1).performLongClick()
        tapPopupItem()
        // The dialog names a nameless caller by its number.
        assertEquals("Delete 555-3?", dialogMessage())
        answerDialog(AlertDialog.BUTTON_POSITIVE)

        assertEquals(listOf("B", "Bob"), shows(list()))
        // The row is gone from the table as well as from the list.
        assertEquals(listOf("Bob"), rows(Contact::class.java).map { it.name })
    }

    @Test
    fun tappingACallerSchedulesACallFromIt() {
        addCaller("Anna", "555-1", picked = true)
        val anna = rows(Contact::class.java).single()
        // Tapping the caller's row, which follows its header, opens the schedule form rather than
        // the caller form.
        list().getChildAt(1).performClick()

        val form = next(main, CreateEditScheduleActivity::class.java)
        // The form is prefilled with the caller's name, number and voice file name, and a time
        // picker is already open.
        assertEquals(listOf("Anna", "555-1", anna.soundUrl), listOf(R.id.nameInput, R.id.numberInput, R.id.voiceInput).map { form.findViewById<EditText>(it).text.toString() })
        val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
        assertTrue(picker.isShowing)
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        click(form, R.id.scheduleCall)

        val call = rows(SchedulledCallItem::class.java).single()
        // The call reuses the caller's files with deleteImage false, so ringing leaves the
        // caller's files in place.
        assertEquals(listOf("Anna", anna.imageUrl, anna.soundUrl, false), listOf(call.name, call.imageUrl, call.soundUrl, call.deleteImage))
    }
}
