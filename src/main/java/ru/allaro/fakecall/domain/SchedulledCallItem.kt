package ru.allaro.fakecall.domain

import com.raizlabs.android.dbflow.sql.language.Property
import java.util.Date

/**
 * Scheduled call row, with id and date handles for lookup and time ordering.
 */
class SchedulledCallItem : ScheduledItem()

object SchedulledCallItem_Table {
    val id = Property<Long>("id")
    val date = Property<Date>("date")
}
