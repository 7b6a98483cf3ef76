/*
 * Base of both schedule tables, letting list, label and delete code handle either kind through one
 * type; date defaults to the moment of creation.
 */
package ru.allaro.fakecall.domain

import java.util.Date

/**
 * A fake call or SMS due at [date]; the delete flags say whether the picked image and voice files
 * are removed once it has rung.
 */
open class ScheduledItem {
    var id: Long = 0
    var date: Date = Date()
    var name: String? = null
    var number: String? = null
    var imageUrl: String? = null
    var soundUrl: String? = null
    var deleteImage: Boolean? = null
    var deleteAudio: Boolean? = null
}
