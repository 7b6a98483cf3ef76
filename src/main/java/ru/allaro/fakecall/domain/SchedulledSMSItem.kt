package ru.allaro.fakecall.domain

import com.raizlabs.android.dbflow.sql.language.Property
import java.util.Date

/**
 * Scheduled SMS row that adds the message text, with id and date query handles.
 */
class SchedulledSMSItem : ScheduledItem() {
    var text: String? = null
}

object SchedulledSMSItem_Table {
    val id = Property<Long>("id")
    val date = Property<Date>("date")
}
