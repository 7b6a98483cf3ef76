/*
 * Collects what is needed to schedule a fake call or SMS: a time, a caller name and number, an
 * optional image and audio, and message text. These are then passed to the presenter's
 * scheduleCall. The isSms intent extra decides whether the message field or the audio panel is
 * visible. When a contactId extra is present, the presenter loads that contact, and showContact
 * fills the form and then opens the time picker. The deleteImage and deleteAudio flags start
 * false, are set by the picker callbacks, and are passed on when scheduling.
 */
package ru.allaro.fakecall

import android.app.AlertDialog
import android.app.TimePickerDialog
import android.content.res.ColorStateList
import android.graphics.PorterDuff
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.view.View

import com.appsgeyser.sdk.AppsgeyserSDK

import java.util.Calendar

import kotlinx.android.synthetic.main.activity_create_edit_schedule.*

import org.jetbrains.anko.alert
import org.jetbrains.anko.sdk25.coroutines.onClick

import ru.allaro.fakecall.base.presenter.CreateCallPresenter
import ru.allaro.fakecall.config.Config
import ru.allaro.fakecall.domain.Contact
import ru.allaro.fakecall.util.ImageUtils

class CreateEditScheduleActivity : BasePickerActivity<CreateEditScheduleActivity, CreateCallPresenter<CreateEditScheduleActivity>>(),
        CreateCallPresenter.View {

    private var deleteImage = false
    private var deleteAudio = false


    /**
     * Marks the audio as newly picked, so scheduleCall receives deleteAudio as true. Nothing here
     * resets the flag.
     */
    override fun preSaveAudio() {
        deleteAudio = true
    }

    /**
     * Copies tempImageName into imageName. The preview is updated and deleteImage is set only when
     * that name is non-null.
     */
    override fun saveImage() {
        imageName = tempImageName

        imageName?.let {
            image.setImageBitmap(ImageUtils.getImage(it))
            deleteImage = true

        }
    }


    override fun showErrorDialog(text: String) {
        val dialog = alert {
            title = getString(R.string.error)
            message = text
            positiveButton(android.R.string.yes) {}
        }.build() as AlertDialog
        // The OK button is fetched inside the show listener, so it exists by the time it is
        // tinted.
        dialog.setOnShowListener {
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Config.accentColor)
        }
        dialog.show()
    }

    // Moment the call is scheduled for, picked through the time input
    var time: Calendar? = null


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_edit_schedule)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Config.primaryColor))
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.statusBarColor = Config.primaryDarkColor
        }

        timeInput.onClick {
            // The picker opens at the current hour and minute, in 24-hour mode.
            val now = Calendar.getInstance()
            TimePickerDialog(this@CreateEditScheduleActivity, { _, hourOfDay, minute ->
                val selected = Calendar.getInstance()
                selected.set(Calendar.HOUR_OF_DAY, hourOfDay)
                selected.set(Calendar.MINUTE, minute)
                selected.set(Calendar.SECOND, 0)
                time = selected
                timeInput.setText(DateFormat.getTimeFormat(this@CreateEditScheduleActivity).format(selected.time))
            }, now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE), true).show()
        }

        voiceInput.onClick { pickAudio() }
        selectImageButton.onClick { pickImage() }

        nameInput.background.setColorFilter(Config.accentColor, PorterDuff.Mode.SRC_ATOP)
        numberInput.background.setColorFilter(Config.accentColor, PorterDuff.Mode.SRC_ATOP)
        voiceInput.background.setColorFilter(Config.accentColor, PorterDuff.Mode.SRC_ATOP)
        timeInput.background.setColorFilter(Config.accentColor, PorterDuff.Mode.SRC_ATOP)
        textInput.background.setColorFilter(Config.accentColor, PorterDuff.Mode.SRC_ATOP)

        selectImageButton.backgroundTintList = ColorStateList.valueOf(Config.accentColor)
        scheduleCall.background.setColorFilter(Config.accentColor, PorterDuff.Mode.SRC_ATOP)


        // Defaults to false, so without this extra the screen schedules a call.
        val isSms = intent.getBooleanExtra("isSms", false)


        messageContainer.visibility = if (isSms) View.VISIBLE else View.GONE
        voiceInputPanel.visibility = if (!isSms) View.VISIBLE else View.GONE

        // A null time is passed as it is, and a missing imageName or audioName is sent as an empty
        // string.
        scheduleCall.onClick {
            presenter.scheduleCall(this@CreateEditScheduleActivity,
                    time,
                    nameInput.text.toString(),
                    numberInput.text.toString(),
                    imageName ?: "",
                    audioName ?: "",
                    textInput.text.toString(),
                    isSms,
                    deleteImage,
                    deleteAudio)
        }

        // The hasExtra guard means loadContact never runs with the 0L default.
        if (intent.hasExtra("contactId")) {
            presenter.loadContact(intent.getLongExtra("contactId", 0L))
        }

        // The preview uses only the name, number and media, not the time or the text.
        preview.onClick {
            presenter.preview(this@CreateEditScheduleActivity,
                    nameInput.text.toString(),
                    numberInput.text.toString(),
                    imageName ?: "",
                    audioName ?: "")
        }
    }

    /**
     * A null contact leaves the form untouched. imageName is taken even when decoding yields no
     * bitmap, and in that case the old preview stays. The method finishes by triggering the time
     * input's click handler, so a time is picked anew for the loaded contact.
     */
    override fun showContact(contact: Contact?) {
        if (contact != null) {
            nameInput.setText(contact.name)
            numberInput.setText(contact.number)
            imageName = contact.imageUrl
            audioName = contact.soundUrl
            contact.imageUrl?.let {
                val bitmap = ImageUtils.getImage(it)
                if (bitmap != null)
                    image.setImageBitmap(bitmap)
            }
            contact.soundUrl?.let {
                audioName = it
                voiceInput.setText(it)
            }
            timeInput.callOnClick()
        }
    }

    override fun createPresenter(): CreateCallPresenter<CreateEditScheduleActivity> {
        return CreateCallPresenter()
    }

    /**
     * Forwards each resume to the SDK, paired with the pause forwarding in onPause.
     */
    override fun onResume() {
        super.onResume()
        AppsgeyserSDK.onResume(this)
    }

    override fun onPause() {
        super.onPause()
        AppsgeyserSDK.onPause(this)
    }
}
