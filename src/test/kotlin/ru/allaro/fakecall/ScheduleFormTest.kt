/*
 * Follows schedules from the form through the alarm: a call whose alarm starts the ringing screen,
 * an SMS whose alarm becomes a notification and removes its row, the form's validation order, and
 * preview. Each form is opened from the calls or SMS tab of a fresh MainActivity, and the test
 * fires the alarm's PendingIntent itself to play the alarm manager's part.
 */
package ru.allaro.fakecall

import android.app.AlarmManager
import android.support.v7.widget.RecyclerView
import android.view.View
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.allaro.fakecall.base.view.SchedulledCallListView
import ru.allaro.fakecall.base.view.SchedulledSmsListView
import ru.allaro.fakecall.domain.SchedulledCallItem
import ru.allaro.fakecall.domain.SchedulledSMSItem
import ru.allaro.fakecall.util.getAudioDir
import ru.allaro.fakecall.util.getImageDir

@RunWith(RobolectricTestRunner::class)
class ScheduleFormTest {
    private val main = start(MainActivity::class.java)

    @Test
    fun schedulesACallThatRingsOnItsSchedule() {
        val form = openForm(main, SchedulledCallListView::class.java)
        type(form, R.id.nameInput, "Alice")
        type(form, R.id.numberInput, "5551234")
        // Picks 10:30; the image and voice are then copied into the app folders.
        pickTime(form, 10, 30)
        pick(form, R.id.selectImageButton, "image")
        pick(form, R.id.voiceInput, "voice")
        click(form, R.id.scheduleCall)

        assertTrue(form.isFinishing)
        val call = rows(SchedulledCallItem::class.java).single()
        // Files picked in the form set both delete flags, unlike a call made from a saved caller.
        assertEquals(listOf("Alice", "5551234", true, true), listOf(call.name, call.number, call.deleteImage, call.deleteAudio))
        // The copies hold the picked contents under the stored names.
        assertEquals("image", File(getImageDir(), call.imageUrl).readText())
        assertEquals("voice", File(getAudioDir(), call.soundUrl).readText())
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type)
        // Exactly one RTC_WAKEUP alarm, set 5000 ms after the scheduled date.
        assertEquals(call.date.time + 5000, alarm.triggerAtTime)
        idle()
        // The calls tab lists the new schedule once the main looper runs.
        assertTrue(shows(main.findViewById<RecyclerView>(R.id.scheduledList)).contains("Alice"))

        // Firing the alarm starts the default ringing screen, with the schedule's id in
        // scheduleId.
        alarm.operation!!.send()
        val ring = shadowOf(app).nextStartedActivity
        assertEquals(FakeRingerActivityAndroid6::class.java.name, ring.component!!.className)
        assertEquals(call.id, ring.getLongExtra("scheduleId", 0))
    }

    @Test
    fun schedulesAnSmsThatArrivesAsANotification() {
        val form = openForm(main, SchedulledSmsListView::class.java)
        // The SMS form shows the message field and hides the voice field.
        assertEquals(View.VISIBLE, form.findViewById<View>(R.id.messageContainer).visibility)
        assertEquals(View.GONE, form.findViewById<View>(R.id.voiceInputPanel).visibility)
        // Only a number is given, so the notification title falls back to the number.
        type(form, R.id.numberInput, "5551234")
        type(form, R.id.textInput, "See you at 8")
        pickTime(form, 9, 0)
        click(form, R.id.scheduleCall)

        assertTrue(form.isFinishing)
        val sms = rows(SchedulledSMSItem::class.java).single()
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(sms.date.time + 5000, alarm.triggerAtTime)
        alarm.operation!!.send()
        idle()
        // The notification id is the schedule's id, and the row is deleted once the notification
        // is shown.
        val notification = shadowOf(notifications.getNotification(sms.id.toInt()))
        assertEquals(listOf("5551234", "See you at 8"), listOf(notification.contentTitle, notification.contentText))
        assertTrue(rows(SchedulledSMSItem::class.java).isEmpty())
        // The SMS tab reloads to empty after UpdateSchedulesEvent.
        assertEquals(View.VISIBLE, tab(main, SchedulledSmsListView::class.java).findViewById<View>(R.id.noDataView).visibility)

        // A second delivery finds no row (as after a cancel) and shows nothing.
        app.getSystemService(android.app.NotificationManager::class.java).cancelAll()
        alarm.operation!!.send()
        idle()
        assertEquals(0, notifications.size())
    }

    @Test
    fun refusesAnIncompleteFormAndStaysOpen() {
        val form = openForm(main, SchedulledSmsListView::class.java)
        // The checks run in order: name or number, then time, then text. Each failure shows a
        // dialog, and the next click meets the next check.
        click(form, R.id.scheduleCall)
        assertEquals("Name or Number is required", dialogMessage())
        type(form, R.id.nameInput, "Bob")
        click(form, R.id.scheduleCall)
        assertEquals("Time is required", dialogMessage())
        pickTime(form, 9, 0)
        click(form, R.id.scheduleCall)
        assertEquals("Text is required", dialogMessage())

        // Nothing is saved or scheduled, and the form stays open.
        assertFalse(form.isFinishing)
        assertTrue(rows(SchedulledSMSItem::class.java).isEmpty())
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun previewRingsAtOnceWithoutSaving() {
        val form = openForm(main, SchedulledCallListView::class.java)
        type(form, R.id.nameInput, "Carol")
        // Preview starts the ringing screen at once with preview true and the typed fields; the
        // empty number field arrives as an empty string.
        click(form, R.id.preview)

        val ring = shadowOf(form).nextStartedActivity
        assertEquals(FakeRingerActivityAndroid6::class.java.name, ring.component!!.className)
        assertEquals(listOf(true, "Carol", ""), listOf(ring.getBooleanExtra("preview", false), ring.getStringExtra("name"), ring.getStringExtra("number")))
        // The form stays open after a preview, with no row and no alarm.
        assertFalse(form.isFinishing)
        assertTrue(rows(SchedulledCallItem::class.java).isEmpty())
        assertNull(alarms.nextScheduledAlarm)
    }
}
