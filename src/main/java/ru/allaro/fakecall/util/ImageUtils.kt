/*
 * Decodes a picked image from the image folder, by the bare name stored on a caller or a schedule.
 */
package ru.allaro.fakecall.util

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import java.io.File

object ImageUtils {
    /** The image of that name in the image folder, or null when it can't be read. */
    fun getImage(name: String): Bitmap? = BitmapFactory.decodeFile(File(getImageDir(), name).path)
}
