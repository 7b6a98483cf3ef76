/*
 * Shows a full-screen fake incoming call in the Samsung S6 layout, using state held by
 * BaseFakeRingerActivity such as the handler, the hangUP runnable, the ringtone, the vibrator, the
 * wake lock, the audio manager, the schedule and the secs counter. onCreate loads the caller in
 * one of two ways: from the stored schedule row, which it then deletes, or from the preview
 * extras. It then posts UpdateSchedulesEvent, schedules hangUP, shows an ongoing notification,
 * calls muteAll, fills in the caller views, and starts the ringtone and vibration. Answering
 * cancels hangUP and starts a per-second counter. Rejecting or ending stops the voice, loads a
 * full-screen banner and finishes.
 */
package ru.allaro.fakecall

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Vibrator
import android.support.v4.app.NotificationCompat
import android.telephony.PhoneNumberUtils
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.appsgeyser.sdk.AppsgeyserSDK
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.kotlinextensions.from
import com.raizlabs.android.dbflow.sql.language.SQLite

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick

import ru.allaro.fakecall.domain.SchedulledCallItem
import ru.allaro.fakecall.domain.SchedulledCallItem_Table
import ru.allaro.fakecall.event.UpdateSchedulesEvent
import ru.allaro.fakecall.util.ImageUtils
import ru.allaro.fakecall.util.NotificationConstants

import java.util.Locale

class FakeRingerActivityS6:BaseFakeRingerActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.ui_samsung_s6)

        // Set the status bar to green
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // window.statusBarColor exists only from API 21, so older devices keep the theme's
            // status bar color.
            window.statusBarColor = Color.parseColor("#2f8e26")
        }

        // The screen starts in the ringing state, with the receive layout shown and the end-call
        // layout hidden; the receive click swaps them.
        val receiveLayout : RelativeLayout = findViewById<RelativeLayout>(R.id.receiveLayout)
        receiveLayout.visibility = View.VISIBLE

        val endcallLayout : LinearLayout = findViewById<LinearLayout>(R.id.endcallLayout)
        endcallLayout.visibility = View.GONE

        val reject : ImageView = findViewById<ImageView>(R.id.reject)
        // Reject here and end-call below run the same steps: stop the voice, load the "on_start"
        // full-screen banner, then finish the activity.
        reject.onClick {
            stopVoice()
            AppsgeyserSDK
                    .getFullScreenBanner(applicationContext)
                    .load("on_start")
            finish()
        }

        val endCallButton : ImageView = findViewById<ImageView>(R.id.endCallButton)
        endCallButton.onClick {
            stopVoice()
            AppsgeyserSDK
                    .getFullScreenBanner(applicationContext)
                    .load("on_start")
            finish()
        }

        var receive : ImageView = findViewById<ImageView>(R.id.receive)
        receive.onClick {
            // Answering cancels the ring timeout, silences the ring and vibration, plays the voice,
            // counts the call's seconds for the call log and swaps the layouts.
            handler.removeCallbacks(hangUP)
            ringtone.stop()
            vibrator.cancel()
            playVoice()
            // The first tick runs 10 ms after answering and then reposts every 1000 ms, so secs
            // grows by one per second; a call ended 30 s after answering leaves secs at about 30.
            handler.postDelayed(object : Runnable {
                override fun run() {
                    secs++
                    handler.postDelayed(this, 1000)
                }
            }, 10)
            receiveLayout.visibility = View.GONE
            endcallLayout.visibility = View.VISIBLE
        }

        // Keep the screen bright while the call is ringing
        val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
        // The lock is only created here; with reference counting off, a single release frees it
        // however many times it was acquired.
        wakeLock = powerManager.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Tag")
        wakeLock.setReferenceCounted(false)

        // Get current ringer mode and ringer volume
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // The ringer mode and the ring and music volumes are read here, before muteAll changes the
        // audio state further down.
        currentRingerMode = audioManager.ringerMode
        currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
        currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

        // Both branches read intent.extras without a null check, so the activity must be started
        // with extras.
        val preview = intent.extras.getBoolean("preview", false)

        // Schedule
        if (!preview) {
            // A scheduled call fires once: its row is read by id and then deleted, and schedule
            // keeps the in-memory copy. If no row matches, schedule stays null, the notification
            // gets no title and the caller views keep their layout defaults.
            val id = intent.extras.getLong("scheduleId")
            schedule = SQLite.select().from(SchedulledCallItem::class).where(SchedulledCallItem_Table.id.eq(id)).querySingle()
            schedule?.apply {
                val databaseWrapper = FlowManager.getWritableDatabaseForTable(SchedulledCallItem::class.java)
                FlowManager.getModelAdapter(SchedulledCallItem::class.java).delete(this, databaseWrapper)
            }

        } else {

            // Preview builds an unsaved item from the extras, falling back to the unknown string
            // for name and number and to empty image and sound URLs.
            schedule = SchedulledCallItem()
            schedule?.name = intent.extras.getString("name", getString(R.string.unknown))
            schedule?.number = intent.extras.getString("number", getString(R.string.unknown))
            schedule?.soundUrl = intent.extras.getString("soundUrl", "")
            schedule?.imageUrl = intent.extras.getString("imageUrl", "")

        }

        // notify that the schedules changed
        EventBus.getDefault().post(UpdateSchedulesEvent())

        // hangUP runs after hangUpAfter seconds unless answering removes it first; for example, 30
        // becomes 30000 ms.
        handler.postDelayed(hangUP, hangUpAfter * 1000L)

        supportActionBar?.hide()

        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD) // dismisses the lockscreen
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) // Shows the Activity even if the lockscreen is activated
        window.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON) // makes the screen turn on

        notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val builder = NotificationCompat.Builder(this)
        builder.setSmallIcon(R.drawable.ic_call)
        builder.setOngoing(true)
        schedule?.let {
            // A null or empty name gives the unknown title, matching the caller name view below.
            builder.setContentTitle(if (!it.name.isNullOrEmpty()) it.name else getString(R.string.unknown))
        }
        builder.setColor(Color.rgb(0x04, 0x89, 0xd1))
        builder.setContentText("incoming call")

        // Using a fixed notification id means a later incoming call replaces this notification
        // instead of adding a second one.
        notificationManager.notify(NotificationConstants.INCOMING_CALL_NOTIFICATION,
                builder.build())

        muteAll();

        setContactImage(true)

        schedule?.apply {
            var phoneNumber = number
            // A missing number shows as unknown. Otherwise, on API 21+, it is formatted for the
            // default locale's country, so a US locale would show 5551234567 as (555) 123-4567.
            if (phoneNumber.isNullOrEmpty()) {
                phoneNumber = getString(R.string.unknown)
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // The second argument is the device's ISO country code; a null result means
                    // the number could not be formatted, so the raw text is kept.
                    val formattedPhoneNumber = PhoneNumberUtils.formatNumber(phoneNumber, Locale.getDefault().country)
                    if (formattedPhoneNumber != null) {
                        phoneNumber = formattedPhoneNumber
                    }
            }
            findViewById<TextView>(R.id.phoneNumber).text = getString(R.string.mobile, phoneNumber)

            findViewById<TextView>(R.id.callerName).text = if (!name.isNullOrEmpty()) name else getString(R.string.unknown)

        }

        val ringtoneURI = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(applicationContext, ringtoneURI)
        ringtone.play()

        // Start the vibration
        val pattern = longArrayOf(1000, 1000, 1000, 1000, 1000) // Waits 1 second, vibrates 1 second, pauses 1 second and so on ...
        vibrator = getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
        // A repeat index of 0 loops the whole pattern until cancel() is called, which the receive
        // click does.
        vibrator.vibrate(pattern, 0)

    }

    /**
     * Shows the schedule's image only when ImageUtils.getImage returns a bitmap; a null URL, a
     * failed load or a null schedule leaves the layout's default photo.
     */
    protected fun setContactImage(tint: Boolean) {

        schedule?.apply {
            imageUrl?.let { url ->
                val bmp = ImageUtils.getImage(url)
                if (bmp != null) {
                    findViewById<ImageView>(R.id.contactPhoto).setImageBitmap(bmp)
                }
            }
        }

    }

    override fun onResume() {
        super.onResume()
        // Forwards the resume to AppsgeyserSDK, paired with the onPause call below.
        AppsgeyserSDK.onResume(this);
    }

    override fun onPause() {
        super.onPause()
        AppsgeyserSDK.onPause(this);
    }

}
