/*
 * Resolves a content URI to a file path by reading the MediaStore DATA column of the first row
 * that the provider returns.
 */
package ru.allaro.fakecall.util

import android.content.Context
import android.net.Uri
import android.provider.MediaStore

object PathUtil {
    /** The file path that a content URI stands for; throws when the provider has none. */
    fun getPath(context: Context, uri: Uri): String {
        context.contentResolver.query(uri, arrayOf(MediaStore.MediaColumns.DATA), null, null, null)!!.use {
            it.moveToFirst()
            return it.getString(0)
        }
    }
}
