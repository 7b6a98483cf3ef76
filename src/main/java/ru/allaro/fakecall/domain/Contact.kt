/*
 * DBFlow model for a caller, plus property handles used to build queries on its id and name
 * columns.
 */
package ru.allaro.fakecall.domain

import com.raizlabs.android.dbflow.sql.language.Property

/** A saved caller; its image and voice are file names in the image and voice folders. */
class Contact {
    var id: Long = 0
    var name: String? = null
    var number: String? = null
    var imageUrl: String? = null
    var soundUrl: String? = null
}

object Contact_Table {
    val id = Property<Long>("id")
    val name = Property<String>("name")
}
