/*
 * Fixed notification ids for the ringing call and for the missed call.
 */
package ru.allaro.fakecall.util

/** Negative, so they never clash with SMS notifications, which use the schedule id. */
object NotificationConstants {
    const val INCOMING_CALL_NOTIFICATION = -1
    const val MISSED_CALL_NOTIFICATION = -2
}
