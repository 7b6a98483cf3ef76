/*
 * Shows a simulated incoming-call screen, with a status bar colour, frame animation and swipe
 * control. onCreate builds the caller either from a stored SchedulledCallItem row, which it
 * deletes once read, or from preview extras in the intent. It then schedules the inherited hangUP
 * runnable, posts an ongoing notification, and starts the default ringtone and a looping
 * vibration. A touch listener measures the drag from the call button: a rightward drag answers,
 * starts a duration timer and schedules finish; a long drag in any other direction finishes at
 * once. Handler, wake lock, audio and schedule state come from BaseFakeRingerActivity.
 */
package ru.allaro.fakecall

import android.app.NotificationManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.os.Vibrator
import android.support.v4.app.NotificationCompat
import android.telephony.PhoneNumberUtils
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.view.animation.AnimationUtils
import android.widget.ImageButton
import android.widget.ImageView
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

class FakeRingerActivityAndroid6 : BaseFakeRingerActivity() {

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    setContentView(R.layout.ui_android_60x_receive)

    // setStatusBarColor only exists from API 21, so older devices skip it instead of failing at
    // runtime.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      getWindow().setStatusBarColor(Color.parseColor("#0288D1"))
    }
// call animation
    val callAnimation = findViewById<ImageView>(R.id.callAnimation)
    callAnimation.setBackgroundResource(R.drawable.android4_call_anim)
    // Get the background, which has been compiled to an AnimationDrawable object.
    val frameAnimation = callAnimation.background as AnimationDrawable
    // Start the animation.
    frameAnimation.start()
    val endCallButton = findViewById<ImageButton>(R.id.endCall)
    // The answered state later shows R.id.endCallButton, a different view; this R.id.endCall
    // button stays hidden throughout.
    endCallButton.visibility = View.GONE

    val pm = getSystemService(Context.POWER_SERVICE) as PowerManager
    wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "Tag")
    // Without reference counting, one release undoes any number of acquire calls.
    wakeLock.setReferenceCounted(false)


    val ringExpand = AnimationUtils.loadAnimation(this, R.anim.ring_expand)
    val ringShrink = AnimationUtils.loadAnimation(this, R.anim.ring_shrink)

    audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager;
    // These values are read before muteAll runs further down, so they hold the device settings
    // from before this screen opened.
    currentRingerMode = audioManager.ringerMode
    currentRingerVolume = audioManager.getStreamVolume(AudioManager.STREAM_RING)
    currentMediaVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)

    // The `!!` throws if the intent has no extras at all, and a missing "preview" key counts as
    // false, meaning a real scheduled call.
    if (intent.extras!!.getBoolean("preview", false)==false) {
      // A missing id reads as 0. When no row matches, querySingle gives null, so schedule stays
      // null and no name, number or notification title is set.
      val scheduleId = intent.extras.getLong("scheduleId")
      schedule = SQLite.select()
          .from(SchedulledCallItem::class)
          .where(SchedulledCallItem_Table.id.eq(scheduleId)).querySingle()
      schedule?.let {
        // The row is deleted as soon as it is read, and only the in-memory copy in schedule is
        // used from here on.
        val wdb = FlowManager.getWritableDatabaseForTable<SchedulledCallItem>(SchedulledCallItem::class.java)
        FlowManager.getModelAdapter<SchedulledCallItem>(SchedulledCallItem::class.java).delete(it, wdb)
      }
    } else {
      // A preview item is never saved. Name and number fall back to the unknown string, and the
      // sound and image URLs fall back to empty.
      val scheduledCall = SchedulledCallItem()
      scheduledCall.name = intent.extras.getString("name", getString(R.string.unknown))
      scheduledCall.number = intent.extras.getString("number", getString(R.string.unknown))
      scheduledCall.soundUrl = intent.extras.getString("soundUrl", "")
      scheduledCall.imageUrl = intent.extras.getString("imageUrl", "")
      schedule = scheduledCall
    }

    EventBus.getDefault().post(UpdateSchedulesEvent())

    // hangUpAfter is in seconds, so 30 becomes 30000 ms; answering removes this callback.
    handler.postDelayed(hangUP, hangUpAfter.toLong() * 1000)

    getSupportActionBar()?.hide()
    // These flags let the call screen appear over the lock screen and switch the display on.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD)
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED)
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)

    notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
    // The ongoing notification cannot be swiped away, and an empty or null name becomes the
    // unknown string in its title.
    notificationManager.notify(NotificationConstants.INCOMING_CALL_NOTIFICATION,
        NotificationCompat.Builder(this)
            .setSmallIcon(R.drawable.ic_call)
            .setOngoing(true)
            .apply { schedule?.let { setContentTitle(if (it.name.isNullOrEmpty()) getString(R.string.unknown) else it.name) } }
            .setColor(Color.rgb(4, 137, 209))
            .setContentText("incoming call")
            .build()
    )


    muteAll()
    setContactImage(true)
    // The listener captures this flag. Once a call is answered it is set to true, so later move
    // events cannot run the answer branch a second time.
    var touchActive = false
    findViewById<View>(R.id.callActionButton).setOnTouchListener(object : View.OnTouchListener {
      internal var x1: Float = 0f
      internal var x2: Float = 0f
      internal var y1: Float = 0f
      internal var y2: Float = 0f
      override fun onTouch(v: View, event: MotionEvent): Boolean {

        if (!touchActive) {
          when (event.action) {
            MotionEvent.ACTION_DOWN -> {
              x1 = event.x
              y1 = event.y
              findViewById<View>(R.id.ring).startAnimation(ringExpand)
              findViewById<View>(R.id.callActionAnswer).visibility = View.VISIBLE
              findViewById<View>(R.id.callActionDecline).visibility = View.VISIBLE
              findViewById<View>(R.id.callActionText).visibility = View.VISIBLE
              findViewById<View>(R.id.callActionButton).visibility = View.INVISIBLE
              findViewById<View>(R.id.callAnimation).visibility = View.INVISIBLE
            }

            MotionEvent.ACTION_MOVE -> {

              x2 = event.x
              y2 = event.y
              // a swipe to the right answers, any other long swipe declines
              if (x2 - 200 > x1) {
                touchActive = true
                audioManager.ringerMode = AudioManager.RINGER_MODE_SILENT
                handler.removeCallbacks(hangUP)
                findViewById<TextView>(R.id.callStatus).text = ""
                setContactImage(false)
                // The voice is opened before stopRinging deletes a picked voice file.
                playVoice()
                stopRinging()
                findViewById<View>(R.id.callActionLayout).visibility = View.GONE
                findViewById<View>(R.id.endCallButton).visibility = View.VISIBLE
                findViewById<View>(R.id.callDuration).visibility = View.VISIBLE
                wakeLock.acquire(1000)
                // start the call duration timer
                handler.postDelayed(object : Runnable {
                  override fun run() {
                    // The seconds count is shown as minutes and seconds within the hour; for
                    // example, 125 gives 125%3600/60=2 and 125%60=5, so "02:05". It is formatted
                    // before the increment, and Locale.US keeps the digits ASCII.
                    val secondsString = String.format(Locale.US, "%02d:%02d", secs % 3600 / 60, secs % 60)
                    val mainTimerText = findViewById<TextView>(R.id.callDuration)
                    secs++
                    mainTimerText.text = secondsString
                    handler.postDelayed(this, 1000)
                  }
                }, 10)
                // An answered call ends by itself after duration seconds, loading the "on_start"
                // full-screen banner first.
                handler.postDelayed(object : Runnable {
                  override fun run() {
                    AppsgeyserSDK
                        .getFullScreenBanner(applicationContext)
                        .load("on_start")
                    finish()
                  }
                }, duration * 1000L)
              } else if (x2 + 200 < x1) {
                finish()
              } else if (y2 + 200 < y1) {
                finish()
              } else if (y2 - 200 > y1) {
                finish()
              }
            }

            // Lifting or cancelling the touch before any threshold is crossed restores the idle
            // layout and shrinks the ring.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
              findViewById<View>(R.id.callActionAnswer).visibility = View.INVISIBLE
              findViewById<View>(R.id.callActionDecline).visibility = View.INVISIBLE
              findViewById<View>(R.id.callActionText).visibility = View.INVISIBLE
              findViewById<View>(R.id.ring).startAnimation(ringShrink)
              findViewById<View>(R.id.callActionButton).visibility = View.VISIBLE
              findViewById<View>(R.id.callAnimation).visibility = View.VISIBLE
            }
          }
        }
        return false
      }
    })

    val animCallStatusPulse = AnimationUtils.loadAnimation(applicationContext, R.anim.call_status_pulse)
    findViewById<View>(R.id.callStatus).startAnimation(animCallStatusPulse)

    schedule?.let {
      // Empty numbers show the unknown string. On API 21+ the number is formatted for the default
      // locale's country, and if formatNumber returns null the raw number is used.
      findViewById<TextView>(R.id.phoneNumber).setText(getString(R.string.mobile, if (it.number.isNullOrEmpty()) getString(R.string.unknown) else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) PhoneNumberUtils.formatNumber(it.number, Locale.getDefault().country) ?: it.number!! else it.number!!))
      findViewById<TextView>(R.id.callerName).setText(if (it.name.isNullOrEmpty()) getString(R.string.unknown) else it.name)
    }

    val ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
    ringtone = RingtoneManager.getRingtone(applicationContext, ringtoneUri)
    ringtone.play()
    // Vibrator patterns start with an off period, so this alternates 1 s off and 1 s on. With five
    // entries and repeat index 0, the closing off period joins the opening one, giving a 2 s gap
    // each loop.
    val pattern = longArrayOf(1000, 1000, 1000, 1000, 1000)
    vibrator = (getSystemService(Context.VIBRATOR_SERVICE) as Vibrator)
    vibrator.vibrate(pattern, 0)

    // This is the only shown path that calls stopVoice before leaving the answered call.
    findViewById<View>(R.id.endCallButton).onClick {
      stopVoice()
      AppsgeyserSDK
          .getFullScreenBanner(applicationContext)
          .load("on_start")
      finish()
    }
  }

  protected fun setContactImage(tint: Boolean) {
    // The photo changes only when imageUrl is non-null and ImageUtils returns a bitmap; otherwise
    // the layout's default image stays.
    schedule?.imageUrl?.let {
      val image = ImageUtils.getImage(it)
      image?.let {
        findViewById<ImageView>(R.id.contactPhoto).setImageBitmap(image)
      }
    }
  }


  override fun onResume() {
    super.onResume()
    // The SDK is given each resume and pause so it can follow the activity lifecycle.
    AppsgeyserSDK.onResume(this);
  }

  override fun onPause() {
    super.onPause()
    AppsgeyserSDK.onPause(this);
  }
}
