/*
 * Drives the launcher as a user would to schedule calls and an SMS, then cancels them from each
 * row's popup menu and confirmation dialog. Each check looks at three things together: the rows
 * the list shows, the rows left in the database and the alarms still pending. The helpers act on
 * whatever popup or dialog appeared last, so the clicks must run in the order written.
 */
package ru.allaro.fakecall

import android.app.AlertDialog
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.allaro.fakecall.base.view.ScheduledListView
import ru.allaro.fakecall.base.view.SchedulledCallListView
import ru.allaro.fakecall.base.view.SchedulledSmsListView
import ru.allaro.fakecall.domain.SchedulledCallItem

@RunWith(RobolectricTestRunner::class)
class ScheduledListTest {
    /**
     * JUnit builds a new instance for every test, so each test starts from a freshly set-up
     * launcher.
     */
    private val main = start(MainActivity::class.java)

    private fun list(type: Class<out ScheduledListView>) = tab(main, type).findViewById<RecyclerView>(R.id.scheduledList)

    /**
     * Gives the schedule id that each pending alarm's intent carries, or 0 where the extra is
     * missing.
     */
    private fun alarmedIds() = alarms.scheduledAlarms.map { shadowOf(it.operation).savedIntent.getLongExtra("scheduleId", 0) }

    @Test
    fun cancellingACallRemovesItsRowAndAlarm() {
        schedule(main, "Bob", 10)
        schedule(main, "Alice", 9)
        val rows = list(SchedulledCallListView::class.java)
        // Alice, at 9, sits above Bob, at 10, although she was scheduled second. The first visible
        // text of a row is taken as its name.
        assertEquals(listOf("Alice", "Bob"), (0 until rows.childCount).map { shows(rows.getChildAt(it))[0] })
        // Sorting by date gives Alice and then Bob, the same order as the rows, so child 1 below
        // is Bob.
        val (alice, bob) = rows(SchedulledCallItem::class.java).sortedBy { it.date }

        rows.getChildAt(1).performClick()
        tapPopupItem()
        assertEquals("Cancel the call from Bob?", dialogMessage())
        // Declining leaves both database rows and both alarms in place, so child 1 is still Bob
        // further down.
        answerDialog(AlertDialog.BUTTON_NEGATIVE)
        assertEquals(2, rows(SchedulledCallItem::class.java).size)
        assertEquals(setOf(alice.id, bob.id), alarmedIds().toSet())

        rows.getChildAt(1).performClick()
        tapPopupItem()
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf(alice.id), rows(SchedulledCallItem::class.java).map { it.id })
        assertEquals(listOf(alice.id), alarmedIds())
        assertEquals(1, rows.adapter!!.itemCount)
    }

    @Test
    fun cancellingAnSmsEmptiesItsList() {
        schedule(main, "Dave", 9, text = "Call me")
        val rows = list(SchedulledSmsListView::class.java)
        assertTrue(shows(rows.getChildAt(0)).contains("Call me"))
        assertEquals(R.drawable.ic_message_white_24dp, shadowOf(rows.getChildAt(0).findViewById<ImageView>(R.id.icon).drawable).createdFromResId)

        rows.getChildAt(0).performClick()
        tapPopupItem()
        assertEquals("Cancel the SMS from Dave?", dialogMessage())
        answerDialog(AlertDialog.BUTTON_POSITIVE)
        assertEquals(View.GONE, rows.visibility)
        assertEquals(View.VISIBLE, tab(main, SchedulledSmsListView::class.java).findViewById<View>(R.id.noDataView).visibility)
    }
}
