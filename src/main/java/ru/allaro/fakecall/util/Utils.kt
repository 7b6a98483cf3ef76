/*
 * Helpers shared by the call screens and the pickers: writing a call-log entry, giving the app's
 * image and voice folders on external storage, and choosing which ringing screen to start.
 */
package ru.allaro.fakecall.util

import android.app.Activity
import android.content.ContentResolver
import android.content.ContentValues
import android.content.Context
import android.os.Build
import android.os.Environment
import android.provider.CallLog
import ru.allaro.fakecall.FakeRingerActivityAndroid6
import ru.allaro.fakecall.FakeRingerActivityS6
import java.io.File

/**
 * DURATION is in seconds and DATE in epoch milliseconds, following the CallLog columns; type is a
 * CallLog type such as INCOMING_TYPE or MISSED_TYPE.
 */
fun addCallToLog(contentResolver: ContentResolver, number: String, duration: Long, type: Int, date: Long) {
    val values = ContentValues()
    values.put(CallLog.Calls.NUMBER, number)
    values.put(CallLog.Calls.DURATION, duration)
    values.put(CallLog.Calls.TYPE, type)
    values.put(CallLog.Calls.DATE, date)
    // NEW = 1 marks the entry as not yet seen.
    values.put(CallLog.Calls.NEW, 1)
    contentResolver.insert(CallLog.Calls.CONTENT_URI, values)
}

fun getImageDir() = appDir("images")

fun getAudioDir() = appDir("voices")

/**
 * mkdirs runs on every call, so the folder exists before any copy or read; getImageDir() gives
 * FakeCall/images under external storage.
 */
private fun appDir(name: String) = File(Environment.getExternalStorageDirectory(), "FakeCall/$name").apply { mkdirs() }

/** The call screen that looks like this phone's own: Samsung's on Samsung phones. */
fun getCallInterfaceActivityClass(context: Context): Class<out Activity> =
        if (Build.MANUFACTURER.equals("samsung", ignoreCase = true)) FakeRingerActivityS6::class.java
        else FakeRingerActivityAndroid6::class.java
