/*
 * Validates the form input for a fake call or SMS, saves it as a schedule row through DBFlow,
 * posts an UpdateSchedulesEvent, and sets a wake-up alarm five seconds after the chosen time. A
 * call alarm opens the call screen directly, while an SMS alarm sends a broadcast to
 * NotificationPublisher. Both alarms are keyed by the schedule id, which is read only after the
 * insert. Preview opens the same call screen at once without saving anything, and loadContact
 * fills the attached view from the Contact table.
 */
package ru.allaro.fakecall.base.presenter

import android.app.Activity
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.kotlinextensions.from
import com.raizlabs.android.dbflow.sql.language.SQLite
import java.util.Calendar
import org.greenrobot.eventbus.EventBus
import ru.allaro.fakecall.NotificationPublisher
import ru.allaro.fakecall.domain.Contact
import ru.allaro.fakecall.domain.Contact_Table
import ru.allaro.fakecall.domain.SchedulledCallItem
import ru.allaro.fakecall.domain.SchedulledSMSItem
import ru.allaro.fakecall.event.UpdateSchedulesEvent
import ru.allaro.fakecall.util.getCallInterfaceActivityClass

class CreateCallPresenter<V : CreateCallPresenter.View> : MvpBasePresenter<V>() {
    interface View : MvpView {
        fun showContact(contact: Contact?)
        fun showErrorDialog(text: String)
    }

    fun scheduleCall(activity: Activity, time: Calendar?,
                     name: String, number: String, imageUrl: String, voiceUrl: String,
                     text: String, isSms: Boolean = false, deleteImage: Boolean, deleteAudio: Boolean) {
        // The check fails only when both fields are empty, so a name "Bob" with an empty number
        // passes. Every failed check returns before anything is saved and leaves the activity
        // open.
        if (number.isEmpty() && name.isEmpty()) {
            view.showErrorDialog("Name or Number is required")
            return
        }

        if (time == null) {
            view.showErrorDialog("Time is required")
            return
        }

        // Only SMS schedules require text, and the call branch never stores it.
        if (isSms) {
            if (text.isEmpty()) {
                view.showErrorDialog("Text is required")
                return
            }
            val schedule = SchedulledSMSItem().apply {
                this.date = time.time
                this.name = name
                this.number = number
                this.imageUrl = imageUrl
                this.soundUrl = voiceUrl
                this.text = text
                this.deleteImage = deleteImage
                this.deleteAudio = deleteAudio
            }
            // The id is read from the model after this insert, so the insert has to come before
            // any alarm is built.
            FlowManager.getModelAdapter<SchedulledSMSItem>(SchedulledSMSItem::class.java).insert(schedule, FlowManager.getWritableDatabaseForTable(SchedulledSMSItem::class.java))
            // The event is posted right after the row is saved, so listeners see the new schedule
            // before its alarm exists.
            EventBus.getDefault().post(UpdateSchedulesEvent())

            scheduleNotification(activity, schedule.id, time)
        } else {
            val schedule = SchedulledCallItem().apply {
                this.date = time.time
                this.name = name
                this.number = number
                this.imageUrl = imageUrl
                this.soundUrl = voiceUrl
                this.deleteImage = deleteImage
                this.deleteAudio = deleteAudio
            }
            FlowManager.getModelAdapter<SchedulledCallItem>(SchedulledCallItem::class.java).insert(schedule, FlowManager.getWritableDatabaseForTable(SchedulledCallItem::class.java))
            EventBus.getDefault().post(UpdateSchedulesEvent())

            val intent = Intent(activity, getCallInterfaceActivityClass(activity)).apply {
                putExtra("scheduleId", schedule.id)
            }
            // The Long id is narrowed to an Int request code, so id 3 gives code 3 and keeps this
            // alarm apart from other schedules. FLAG_ONE_SHOT lets the intent be sent only once.
            val actPi = PendingIntent.getActivity(activity, schedule.id.toInt(),
                    intent, PendingIntent.FLAG_ONE_SHOT)
            val alarmMgr = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
            // A time of 12:00:00 fires at 12:00:05, and RTC_WAKEUP wakes the device if it is
            // asleep.
            alarmMgr.set(AlarmManager.RTC_WAKEUP, time.timeInMillis + 5000, actPi)
        }

        // This is reached only after a successful save in either branch.
        activity.finish()
    }

    /**
     * The "preview" flag and the raw fields go straight to the call screen, with no schedule row
     * or id.
     */
    fun preview(activity: Activity, name: String, number: String, imageUrl: String, soundUrl: String) {
        val intent = Intent(activity, getCallInterfaceActivityClass(activity)).apply {
            putExtra("preview", true)
            putExtra("name", name)
            putExtra("number", number)
            putExtra("imageUrl", imageUrl)
            putExtra("soundUrl", soundUrl)
        }
        activity.startActivity(intent)
    }

    /**
     * The same id is passed as both the notification id and the scheduled id, so the receiver can
     * find the SMS row.
     */
    private fun scheduleNotification(activity: Activity, id: Long, time: Calendar) {

        val notificationIntent = Intent(activity, NotificationPublisher::class.java)
        notificationIntent.putExtra(NotificationPublisher.NOTIFICATION_ID, id)
        notificationIntent.putExtra(NotificationPublisher.SCHEDULED_ID, id)

        // Request code per schedule so earlier alarms are not replaced
        val pendingIntent = PendingIntent.getBroadcast(activity, id.toInt(), notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val alarmManager = activity.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // This uses the same five-second offset as call alarms.
        alarmManager.set(AlarmManager.RTC_WAKEUP, time.timeInMillis + 5000, pendingIntent)
    }

    /**
     * Nothing happens while no view is attached. A missing contact row reaches showContact as
     * null.
     */
    fun loadContact(contactId: Long) {
        if (isViewAttached) {
            view.showContact(
                    SQLite.select()
                    .from(Contact::class)
                    .where(Contact_Table.id.eq(contactId))
                    .querySingle()
            )
        }
    }

}
