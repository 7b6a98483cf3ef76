/*
 * Top-level helpers that drive Robolectric as a user would. They start activities, follow the
 * intent an activity asked for, type, tap, answer dialogs, pickers and popups, and read or write
 * database rows. Many of them read whatever Robolectric saw last, such as the latest dialog, popup
 * or started activity, so each must come right after the action that produced it. Clicks whose
 * effects are posted to the main looper are followed by idle, so the results can be checked.
 */
package ru.allaro.fakecall

import android.app.Activity
import android.app.AlarmManager
import android.app.AlertDialog
import android.app.Application
import android.app.NotificationManager
import android.app.TimePickerDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.view.View
import android.widget.EditText
import android.widget.ListView
import ru.allaro.fakecall.base.view.ScheduledListView
import ru.allaro.fakecall.base.view.SchedulledCallListView
import ru.allaro.fakecall.base.view.SchedulledSmsListView
import com.raizlabs.android.dbflow.config.FlowManager
import com.raizlabs.android.dbflow.sql.language.SQLite
import java.io.File
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

val app: Application get() = RuntimeEnvironment.getApplication()
/**
 * These are getters, so each call sees the shadows of the current test's application.
 */
val alarms get() = shadowOf(app.getSystemService(Context.ALARM_SERVICE) as AlarmManager)
val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T = Robolectric.buildActivity(type, intent).setup().get()

/** Starts the activity that [from] asked for last, after checking that it is of [type]. */
fun <T : Activity> next(from: Activity, type: Class<T>): T {
    // Taking the intent removes it from the shadow's queue. If nothing was started, the component
    // lookup fails.
    val intent = shadowOf(from).nextStartedActivity
    assertEquals(type.name, intent.component!!.className)
    return start(type, intent)
}

fun idle() = shadowOf(Looper.getMainLooper()).idle()

fun click(activity: Activity, id: Int) = activity.findViewById<View>(id).performClick()

fun type(activity: Activity, id: Int, text: String) = activity.findViewById<EditText>(id).setText(text)

fun shows(view: View) = StartApp.texts(view)

fun <T> rows(type: Class<T>): List<T> = SQLite.select().from(type).queryList()

/**
 * Inserts straight through the model adapter, bypassing the app's screens. It gives back the same
 * object, with its id now set by the insert.
 */
fun <T> save(model: T): T {
    val type = model!!::class.java as Class<T>
    FlowManager.getModelAdapter(type).insert(model, FlowManager.getWritableDatabaseForTable(type))
    return model
}

fun dialogMessage() = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).message.toString()

fun answerDialog(button: Int) {
    ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
    idle()
}

fun pickTime(form: CreateEditScheduleActivity, hour: Int, minute: Int) {
    click(form, R.id.timeInput)
    val picker = ShadowDialog.getLatestDialog() as TimePickerDialog
    picker.updateTime(hour, minute)
    // The positive button delivers the chosen time to the dialog's OnTimeSetListener.
    picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
}

/** Answers the picker that [button] opens with a file holding [content]. */
fun pick(form: BasePickerActivity<*, *>, button: Int, content: String) {
    click(form, button)
    val request = shadowOf(form).nextStartedActivityForResult
    assertEquals(Intent.ACTION_GET_CONTENT, request.intent.action)
    val file = File.createTempFile("picked", null).apply { writeText(content) }
    // The result goes back under the request code of the intercepted request, so the form's
    // onActivityResult handles it as its own.
    shadowOf(form).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
}

/** Turns the launcher to the tab that [type] shows, and gives its view. */
fun tab(main: MainActivity, type: Class<out Fragment>): View {
    val pages = main.supportFragmentManager.fragments
    // The index in the fragment manager's list serves as the pager position, so the two orders
    // must agree. Passing false skips the scroll animation.
    main.findViewById<ViewPager>(R.id.pager).setCurrentItem(pages.indexOfFirst { type.isInstance(it) }, false)
    idle()
    // Throws if no fragment is of the given type, or if its view has not been created.
    return pages.first { type.isInstance(it) }.view!!
}

/** Opens the schedule form from the FAB of [main]'s [list] tab. */
fun openForm(main: MainActivity, list: Class<out ScheduledListView>): CreateEditScheduleActivity {
    tab(main, list).findViewById<View>(R.id.createSchedule).performClick()
    return next(main, CreateEditScheduleActivity::class.java)
}

/** Schedules a call (or, with a [text], an SMS) from [main]'s tab for [hour] o'clock, as a user would. */
fun schedule(main: MainActivity, name: String, hour: Int, text: String? = null) {
    // A text sends the user through the SMS tab's button, and no text through the call tab's
    // button.
    val form = openForm(main, if (text == null) SchedulledCallListView::class.java else SchedulledSmsListView::class.java)
    type(form, R.id.nameInput, name)
    text?.let { type(form, R.id.textInput, it) }
    pickTime(form, hour, 0)
    click(form, R.id.scheduleCall)
    idle()
}

/** Taps the first item of the popup menu that is showing. */
fun tapPopupItem() {
    // The popup's content is taken to be a ListView. Position 0 is its first item, and no row view
    // is passed.
    val list = shadowOf(app).latestPopupWindow.contentView as ListView
    list.performItemClick(null, 0, 0)
}
