/*
 * Base activity behind a simulated incoming-call screen: subclasses fill in the scheduled call,
 * the audio and power services and the ringtone, then ring, play a recorded voice and hang up. The
 * scheduled item supplies the number, name and file names. A positive `secs` marks the call as
 * answered. All teardown runs in onDestroy. It stops the voice, logs the call as incoming or
 * missed (posting a notification when missed), and releases the wake lock. It also restores the
 * saved ringer mode and volumes, stops ringing, deletes flagged files and unmutes streams. Every
 * lateinit field must therefore be set before the activity is destroyed.
 */
package ru.allaro.fakecall

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaPlayer
import android.media.Ringtone
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.PowerManager
import android.os.Vibrator
import android.provider.CallLog
import android.provider.MediaStore
import android.support.v4.app.NotificationCompat
import android.support.v7.app.AppCompatActivity
import android.telephony.PhoneNumberUtils
import android.util.Log
import android.view.View

import com.appsgeyser.sdk.AppsgeyserSDK

import java.io.File
import java.io.FileInputStream
import java.util.Locale

import ru.allaro.fakecall.domain.SchedulledCallItem
import ru.allaro.fakecall.util.NotificationConstants
import ru.allaro.fakecall.util.PathUtil
import ru.allaro.fakecall.util.addCallToLog
import ru.allaro.fakecall.util.getAudioDir
import ru.allaro.fakecall.util.getImageDir

open class BaseFakeRingerActivity : AppCompatActivity() {
    /**
     * Non-null only between playVoice and stopVoice; stopVoice releases it and clears it back to
     * null.
     */
    protected var voicePlayer: MediaPlayer? = null

    /**
     * These lateinit services are read in stopRinging, muteAll and onDestroy, so a subclass that
     * leaves one unset makes teardown throw.
     */
    protected lateinit var vibrator: Vibrator
    protected lateinit var audioManager: AudioManager

    protected lateinit var ringtone: Ringtone

    protected lateinit var wakeLock: PowerManager.WakeLock

    protected lateinit var notificationManager: NotificationManager

    protected var schedule: SchedulledCallItem? = null

    protected var duration = 1000
    protected var hangUpAfter = 1000

    /**
     * Values saved before ringing; onDestroy writes them back so the device's own settings return
     * once the call ends.
     */
    protected var currentRingerMode = 0
    protected var currentRingerVolume = 0
    protected var currentMediaVolume = 0
    /**
     * Call length handed to the call log; a value above zero makes onDestroy log an incoming call,
     * while zero or less logs a missed call.
     */
    protected var secs = 0L

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity.
     */
    internal val handler = Handler()

    /**
     * Posting this on handler ends the call, and the resulting onDestroy does the logging and
     * cleanup.
     */
    protected val hangUP = Runnable { finish() }

    /**
     * Does nothing without a schedule or sound file name. The file is resolved inside the audio
     * directory, prepared asynchronously and started from the prepared callback, and any failure
     * is only logged so the call screen carries on silently.
     */
    protected fun playVoice() {
        schedule?.soundUrl?.let {
            try {
                val voicePlayerImpl = MediaPlayer()
                // Kept before the data source can fail, so stopVoice releases it either way.
                voicePlayer = voicePlayerImpl

                voicePlayerImpl.reset()
                // The voice-call stream is not among those muteAll silences.
                voicePlayerImpl.setAudioStreamType(AudioManager.STREAM_VOICE_CALL)
                voicePlayerImpl.setDataSource(File(getAudioDir(), it).path)
                voicePlayerImpl.prepareAsync()
                voicePlayerImpl.setOnPreparedListener { mp -> mp.start() }

            } catch (e: Exception) {
                Log.e("voice", e.toString())
                e.printStackTrace()
            }
        }

    }

    @Throws(Exception::class)
    protected fun setMediaPlayerDataSource(context: Context,
                                           mp: MediaPlayer,
                                           fileInfo: String) {
        var fileInfo = fileInfo

        if (fileInfo.startsWith("content://")) {
            try {
                val uri = Uri.parse(fileInfo)

                fileInfo = PathUtil.getPath(context, uri)
            } catch (e: Exception) {
            }

        }

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                try {
                    setMediaPlayerDataSourcePreHoneyComb(context, mp, fileInfo)
                } catch (e: Exception) {
                    setMediaPlayerDataSourcePostHoneyComb(context, mp, fileInfo)
                }
            else
                setMediaPlayerDataSourcePostHoneyComb(context, mp, fileInfo)
        } catch (e: Exception) {
            try {
                setMediaPlayerDataSourceUsingFileDescriptor(context, mp, fileInfo)
            } catch (ee: Exception) {
                val uri = getRingtoneUriFromPath(context, fileInfo)
                mp.reset()
                mp.setDataSource(uri)
            }

        }

    }

    //Pre honeycomb
    @Throws(Exception::class)
    protected fun setMediaPlayerDataSourcePreHoneyComb(context: Context,
                                                       mp: MediaPlayer,
                                                       fileInfo: String) {
        mp.reset()
        mp.setDataSource(fileInfo)
    }

    //Honeycomb and later
    @Throws(Exception::class)
    protected fun setMediaPlayerDataSourcePostHoneyComb(context: Context,
                                                        mp: MediaPlayer,
                                                        fileInfo: String) {
        mp.reset()
        // Uri.encode also escapes '/' and ':', so the parsed Uri carries no scheme of its own.
        mp.setDataSource(context, Uri.parse(Uri.encode(fileInfo)))
    }

    @Throws(Exception::class)
    protected fun setMediaPlayerDataSourceUsingFileDescriptor(context: Context,
                                                              mp: MediaPlayer,
                                                              fileInfo: String) {
        val file = File(fileInfo)
        val inputStream = FileInputStream(file)

        mp.reset()
        // The player keeps its own reference to the descriptor, so the stream is closed as soon
        // as this returns or throws.
        inputStream.use { mp.setDataSource(it.fd) }
    }

    /**
     * Finds the media-store row whose DATA column equals the path and builds a content Uri from
     * its _ID. For example, id 42 under a base ending in "/media" gives ".../media/42". A null
     * cursor fails on the !!, and no matching row makes getLong throw.
     */
    protected fun getRingtoneUriFromPath(context: Context, path: String): String {
        val ringtonesUri = MediaStore.Audio.Media.getContentUriForPath(path)

        val ringtoneCursor = context.getContentResolver()
                .query(ringtonesUri, null, MediaStore.MediaColumns.DATA + "=?", arrayOf(path), null)

        ringtoneCursor!!.moveToFirst()

        // use closes the cursor even when reading the id throws.
        val ringtoneId = ringtoneCursor.use { it.getLong(it.getColumnIndex(MediaStore.MediaColumns._ID)) }

        // Skips appending when the base Uri string already ends with that id.
        return if (!ringtonesUri.toString().endsWith(ringtoneId.toString()))
            ringtonesUri.toString() + "/" + ringtoneId
        else
            ringtonesUri.toString()
    }

    /**
     * Reverse of getRingtoneUriFromPath: reads the DATA column of the first row.
     * getColumnIndexOrThrow throws if the column is absent.
     */
    protected fun getRingtonePathFromContentUri(context: Context, contentUri: Uri): String {
        val proj = arrayOf(MediaStore.Audio.Media.DATA)

        val ringtoneCursor = context.getContentResolver()
                .query(contentUri, proj, null, null, null)

        ringtoneCursor!!.moveToFirst()

        return ringtoneCursor.use { it.getString(it.getColumnIndexOrThrow(MediaStore.Audio.Media.DATA)) }
    }

    /**
     * Silences alarm and music streams during the fake call; onDestroy undoes this through
     * unMuteAll.
     */
    protected fun muteAll() {
        audioManager.setStreamMute(AudioManager.STREAM_ALARM, true)
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true)
    }

    protected fun unMuteAll() {
        audioManager.setStreamMute(AudioManager.STREAM_ALARM, false)
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false)
    }

    /**
     * Public and taking a View, as a layout onClick handler needs. finish leads to onDestroy,
     * whose second stopVoice finds null and does nothing.
     */
    fun onClickEndCall(view: View) {
        stopVoice()
        finish()
    }

    protected fun stopVoice() {
        voicePlayer?.let {
            if (it.isPlaying)
                it.stop()
            it.release()
        }
        voicePlayer = null
    }

    /**
     * deleteImage and deleteAudio are compared to true, so null leaves the files in place. In
     * onDestroy this runs after stopVoice, so the player is released before its audio file is
     * deleted.
     */
    protected fun stopRinging() {
        vibrator.cancel()
        ringtone.stop()

        schedule?.let {
            if (it.deleteImage == true) {
                it.imageUrl?.let {
                    File(getImageDir(), it).delete()
                }
            }

            if (it.deleteAudio == true) {
                it.soundUrl?.let {
                    File(getAudioDir(), it).delete()
                }
            }
        }
    }

    protected fun missedCall() {
        schedule?.let {
            // A null or empty number shows as unknown. From Lollipop on it is formatted, and the
            // raw number is used if formatting under the device's country returns null.
            var number = if (it.number.isNullOrEmpty()) getString(R.string.unknown) else {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    PhoneNumberUtils.formatNumber(it.number, Locale.getDefault().country) ?: it.number!!
                } else {
                    it.number!!
                }
            }

            // The missed-call notification opens the call log when tapped and dismisses itself.
            var mBuilder = NotificationCompat.Builder(this)
            var resultIntent: Intent
            var resultPendingIntent: PendingIntent

            mBuilder.setSmallIcon(android.R.drawable.stat_notify_missed_call)
            mBuilder.setContentTitle(if (it.name.isNullOrEmpty()) getString(R.string.unknown) else it.name)
            mBuilder.setContentText("missed")
            mBuilder.setColor(Color.rgb(4, 137, 209))
            mBuilder.setAutoCancel(true)

            resultIntent = Intent(Intent.ACTION_VIEW)
            resultIntent.setType(CallLog.Calls.CONTENT_TYPE)

            // FLAG_CANCEL_CURRENT drops any earlier pending intent with request code 0 and builds
            // a new one.
            resultPendingIntent = PendingIntent.getActivity(
                    this,
                    0,
                    resultIntent,
                    PendingIntent.FLAG_CANCEL_CURRENT
            )

            mBuilder.setContentIntent(resultPendingIntent)

            notificationManager.notify(NotificationConstants.MISSED_CALL_NOTIFICATION, mBuilder.build())

            // Logged with zero duration and the display number, so an empty number is stored as
            // the unknown label.
            addCallToLog(contentResolver,
                    number,
                    0,
                    CallLog.Calls.MISSED_TYPE,
                    System.currentTimeMillis())
        }
    }

    protected fun incomingCall() {
        // A missing number is logged as an empty string, unlike missedCall.
        addCallToLog(contentResolver,
                schedule?.number ?: "",
                secs,
                CallLog.Calls.INCOMING_TYPE,
                System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()

        stopVoice()

        notificationManager.cancel(NotificationConstants.INCOMING_CALL_NOTIFICATION)

        // This choice decides between the call-log entry and the missed-call notification.
        if (secs > 0)
            incomingCall()
        else
            missedCall()

        // Assumes a subclass acquired the lock; releasing a reference-counted lock that is not
        // held throws.
        wakeLock.release()
        audioManager.ringerMode = currentRingerMode
        audioManager.setStreamVolume(AudioManager.STREAM_RING, currentRingerVolume, 0)

        stopRinging()

        unMuteAll()

        // Restored after unMuteAll so the saved music volume is applied to an unmuted stream.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentMediaVolume, 0)
    }

    override fun onBackPressed() {
        // Back is ignored while the call screen is shown
    }

    /**
     * Forwards pause and resume to the AppsgeyserSDK.
     */
    override fun onPause() {
        super.onPause()
        AppsgeyserSDK.onPause(this)
    }

    override fun onResume() {
        super.onResume()
        AppsgeyserSDK.onResume(this)
    }
}
