/*
 * Drives the two ringing screens under Robolectric against a saved call schedule and checks what
 * each answer path leaves behind: voice on the call stream, ringer mode, notifications, call-log
 * rows and the picked files. Each test writes a picture and a voice file, saves a schedule that
 * points at them and launches a screen with its id. It then advances the paused main looper so
 * timed work runs. Media players are captured as they are created, and call-log inserts are read
 * back from the shadow content resolver as type and duration pairs.
 */
package ru.allaro.fakecall

import android.app.Activity
import android.app.Notification
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.media.MediaPlayer
import android.os.Looper
import android.provider.CallLog
import android.view.MotionEvent
import android.view.View
import android.widget.TextView
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import ru.allaro.fakecall.domain.SchedulledCallItem
import ru.allaro.fakecall.util.NotificationConstants
import ru.allaro.fakecall.util.getAudioDir
import ru.allaro.fakecall.util.getCallInterfaceActivityClass
import ru.allaro.fakecall.util.getImageDir

@RunWith(RobolectricTestRunner::class)
class CallScreenTest {
    /**
     * Every MediaPlayer created during a test, in creation order; voicePlaying searches it for the
     * voice file's player.
     */
    private val players = ArrayList<MediaPlayer>()
    private val voice = File(getAudioDir(), "voice")
    /**
     * Read on each access, so the asserts see the ringer mode the screen last set.
     */
    private val audio get() = app.getSystemService(Context.AUDIO_SERVICE) as AudioManager

    /**
     * MediaInfo(30000, 0) gives any data source 30000 ms of media with no preparation delay. The
     * voice file's path gets no media info once the file has been deleted. Runs before each test.
     */
    @Before
    fun setUp() {
        // The device's media: its ringtone, and the voice file while it exists.
        ShadowMediaPlayer.setMediaInfoProvider { source ->
            ShadowMediaPlayer.MediaInfo(30000, 0).takeUnless { source == DataSource.toDataSource(voice.path) && !voice.exists() }
        }
        // Records each player as it is constructed, including players the screen releases later.
        ShadowMediaPlayer.setCreateListener { player, _ -> players.add(player) }
    }

    /**
     * Writes a picture and a voice file with known contents, then saves a call schedule that names
     * them; deleteFiles sets both delete flags, which decide whether the files survive the call.
     */
    private fun schedule(deleteFiles: Boolean): SchedulledCallItem {
        File(getImageDir(), "photo").writeText("image")
        voice.writeText("voice")
        return save(SchedulledCallItem().apply {
            name = "Alice"; number = "5551234"; imageUrl = "photo"; soundUrl = "voice"
            deleteImage = deleteFiles; deleteAudio = deleteFiles
        })
    }

    /**
     * Starts the screen the way the alarm does, with only the schedule id, and runs it through
     * create, start and resume.
     */
    private fun <T : Activity> ring(type: Class<T>, call: SchedulledCallItem) =
            Robolectric.buildActivity(type, Intent(app, type).putExtra("scheduleId", call.id)).setup()

    /**
     * A press at (100, 100), then one move by dx, dy with no release; dx = 300 is a 300-pixel drag
     * to the right. The tests expect the screen to act on the move alone.
     */
    private fun swipe(screen: Activity, dx: Float, dy: Float) {
        val button = screen.findViewById<View>(R.id.callActionButton)
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100f, 100f, 0))
        button.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100f + dx, 100f + dy, 0))
    }

    /**
     * Advances the main looper's clock by that many seconds and runs every task that falls due in
     * that span.
     */
    private fun waitSeconds(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /**
     * single throws unless exactly one player used the voice file; the result is true only when
     * that player is started on STREAM_VOICE_CALL.
     */
    private fun voicePlaying() = players.map { shadowOf(it) }.single { it.dataSource == DataSource.toDataSource(voice.path) }
            .let { it.state == ShadowMediaPlayer.State.STARTED && it.theAudioStreamType == AudioManager.STREAM_VOICE_CALL }

    /**
     * Each call-log insert as [type, duration]; an answered call of 3 seconds reads
     * [[INCOMING_TYPE, 3]].
     */
    private fun callLog() = shadowOf(app.contentResolver).insertStatements
            .filter { it.uri == CallLog.Calls.CONTENT_URI }
            .map { listOf(it.contentValues.getAsInteger(CallLog.Calls.TYPE), it.contentValues.getAsLong(CallLog.Calls.DURATION)) }

    /**
     * True when the notification with that id exists and carries FLAG_ONGOING_EVENT; a missing
     * notification counts as flags 0 and gives false.
     */
    private fun ringing(id: Int) = (notifications.getNotification(id)?.flags ?: 0) and Notification.FLAG_ONGOING_EVENT != 0

    @Test
    fun android6ScreenIsAnsweredBySwipingRight() {
        // This schedule asks for its files to be deleted, which the end of the test checks.
        val call = ring(FakeRingerActivityAndroid6::class.java, schedule(deleteFiles = true))
        val screen = call.get()
        assertEquals("Alice", screen.findViewById<TextView>(R.id.callerName).text)
        assertTrue(screen.findViewById<TextView>(R.id.phoneNumber).text.startsWith("Mobile 555"))
        // Opening the screen has already removed the schedule row.
        assertTrue(rows(SchedulledCallItem::class.java).isEmpty())
        // The incoming-call notification is ongoing while the phone rings.
        assertTrue(ringing(NotificationConstants.INCOMING_CALL_NOTIFICATION))

        // A 300-pixel drag to the right answers the call.
        swipe(screen, 300f, 0f)
        // Three seconds after answering, the voice plays, the ringer is silent and the timer shows
        // 00:02.
        waitSeconds(3)
        assertTrue(voicePlaying())
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.ringerMode)
        assertEquals("00:02", screen.findViewById<TextView>(R.id.callDuration).text)
        click(screen, R.id.endCallButton)
        assertTrue(screen.isFinishing)
        // Every check below runs after the full teardown, from pause through destroy.
        call.pause().stop().destroy()

        // Exactly one incoming entry of 3 seconds, matching the three seconds waited after
        // answering.
        assertEquals(listOf(listOf(CallLog.Calls.INCOMING_TYPE, 3L)), callLog())
        // The ringer is back to normal once the call is over.
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audio.ringerMode)
        assertEquals(0, notifications.size())
        // Both files are gone because the schedule set the delete flags.
        assertFalse(File(getImageDir(), "photo").exists() || voice.exists())
    }

    @Test
    fun samsungPhonesRingOnTheS6Screen() {
        // Makes Build.MANUFACTURER report the literal that getCallInterfaceActivityClass compares
        // against, so it picks the S6 screen.
        ShadowBuild.setManufacturer("samsung")
        assertEquals(FakeRingerActivityS6::class.java, getCallInterfaceActivityClass(app))
        val call = ring(FakeRingerActivityS6::class.java, schedule(deleteFiles = true))
        val screen = call.get()
        assertEquals("Alice", screen.findViewById<TextView>(R.id.callerName).text)

        // This screen answers with a button tap instead of a swipe.
        click(screen, R.id.receive)
        waitSeconds(3)
        assertTrue(voicePlaying())
        // The end-call panel becomes visible once the call is answered.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.endcallLayout).visibility)
        // An answered call is still open after 1000 seconds, past the point where an unanswered
        // call hangs up.
        waitSeconds(1000)
        assertFalse(screen.isFinishing)
        click(screen, R.id.endCallButton)
        call.pause().stop().destroy()

        // The call lasted at least the 3 seconds waited before the long wait; only this lower
        // bound is asserted.
        val (type, seconds) = callLog().single()
        assertTrue(type == CallLog.Calls.INCOMING_TYPE && seconds as Long >= 3)
        // Only the voice file's deletion is checked on this screen.
        assertFalse(voice.exists())
    }

    @Test
    fun unansweredCallHangsUpAndIsMissed() {
        // The files are kept, so the test can show the missed path leaves them in place.
        val call = ring(FakeRingerActivityAndroid6::class.java, schedule(deleteFiles = false))
        // Left unanswered, the screen stays up through 990 seconds and has closed by 1000.
        waitSeconds(990)
        assertFalse(call.get().isFinishing)
        waitSeconds(10)
        assertTrue(call.get().isFinishing)
        call.pause().stop().destroy()

        // One missed entry with duration 0.
        assertEquals(listOf(listOf(CallLog.Calls.MISSED_TYPE, 0L)), callLog())
        // The missed-call notification is titled with the caller's name.
        assertEquals("Alice", shadowOf(notifications.getNotification(NotificationConstants.MISSED_CALL_NOTIFICATION)).contentTitle)
        // The incoming notification is no longer ongoing.
        assertFalse(ringing(NotificationConstants.INCOMING_CALL_NOTIFICATION))
        // The files remain because both delete flags are false.
        assertTrue(File(getImageDir(), "photo").exists() && voice.exists())
    }

    @Test
    fun longSwipesAndRejectDecline() {
        // A 300-pixel drag left, up or down each declines; every round saves and rings a fresh
        // schedule.
        for ((dx, dy) in listOf(-300f to 0f, 0f to -300f, 0f to 300f)) {
            val screen = ring(FakeRingerActivityAndroid6::class.java, schedule(deleteFiles = false)).get()
            swipe(screen, dx, dy)
            assertTrue(screen.isFinishing)
        }
        // A preview carries the caller's fields in extras instead of a schedule id, and the reject
        // button closes it.
        val preview = Intent(app, FakeRingerActivityS6::class.java).putExtra("preview", true).putExtra("name", "Carol")
        val screen = Robolectric.buildActivity(FakeRingerActivityS6::class.java, preview).setup().get()
        assertEquals("Carol", screen.findViewById<TextView>(R.id.callerName).text)
        click(screen, R.id.reject)
        assertTrue(screen.isFinishing)
    }
}
