/*
 * Runs when a scheduled SMS alarm fires. It looks up the row by the scheduledId extra, builds an
 * auto-cancelling notification from the row's fields and posts it under the notificationId extra.
 * It then deletes the row and posts UpdateSchedulesEvent, so the SMS list reloads.
 */
package ru.allaro.fakecall

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.support.v4.app.NotificationCompat
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.kotlinextensions.from
import com.raizlabs.android.dbflow.sql.language.SQLite
import org.greenrobot.eventbus.EventBus
import ru.allaro.fakecall.domain.SchedulledSMSItem
import ru.allaro.fakecall.domain.SchedulledSMSItem_Table
import ru.allaro.fakecall.event.UpdateSchedulesEvent

/**
 * Receives a scheduled SMS's alarm: shows the SMS as a notification and removes the schedule. A
 * schedule cancelled in the meantime has no row, and nothing is shown.
 */
class NotificationPublisher : BroadcastReceiver() {
    companion object {
        /**
         * Extra keys the alarm intent must carry: the id to notify under and the schedule row's
         * id.
         */
        const val NOTIFICATION_ID = "notificationId"
        const val SCHEDULED_ID = "scheduledId"
    }

    override fun onReceive(context: Context, intent: Intent) {
        // A missing scheduledId extra reads as 0L; when no row matches, the receiver returns
        // before notifying.
        val sms = SQLite.select()
                .from(SchedulledSMSItem::class)
                .where(SchedulledSMSItem_Table.id.eq(intent.getLongExtra(SCHEDULED_ID, 0L)))
                .querySingle() ?: return

        val notification = NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_message_white_24dp)
                .setContentTitle(if (sms.name.isNullOrEmpty()) sms.number else sms.name)
                .setContentText(sms.text)
                .setAutoCancel(true)
                .build()
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // toInt keeps the low 32 bits of the long extra; a missing extra gives notification id 0.
        notificationManager.notify(intent.getLongExtra(NOTIFICATION_ID, 0L).toInt(), notification)

        // The row is deleted only after notifying, so a second delivery of the same alarm finds no
        // row and shows nothing.
        FlowManager.getModelAdapter(SchedulledSMSItem::class.java).delete(sms, FlowManager.getWritableDatabaseForTable(SchedulledSMSItem::class.java))
        EventBus.getDefault().post(UpdateSchedulesEvent())
    }
}
