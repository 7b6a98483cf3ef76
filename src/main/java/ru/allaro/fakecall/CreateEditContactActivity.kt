/*
 * Fills a Contact from the form fields and from the file names the picker base class produced,
 * inserts it through DBFlow and posts that same object on the default EventBus before finishing.
 * Picking an image adopts the copy at once and previews it; picking a voice shows the copied
 * file's name in the voice field. The presenter is a bare MvpBasePresenter, so all the work stays
 * in the activity.
 */
package ru.allaro.fakecall

import android.os.Bundle
import com.hannesdorfmann.mosby3.mvp.MvpBasePresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import com.raizlabs.android.dbflow.config.FlowManager
import kotlinx.android.synthetic.main.activity_create_edit_contact.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.sdk25.coroutines.onClick
import ru.allaro.fakecall.domain.Contact
import ru.allaro.fakecall.util.ImageUtils

/** Saves a new caller (name, number, image, voice) and posts it, so the callers list reloads. */
class CreateEditContactActivity : BasePickerActivity<CreateEditContactActivity, MvpBasePresenter<CreateEditContactActivity>>(), MvpView {

    override fun saveImage() {
        imageName = tempImageName
        imageName?.let { image.setImageBitmap(ImageUtils.getImage(it)) }
    }

    override fun preSaveAudio() {
        voiceInput.setText(audioName)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_create_edit_contact)

        selectImageButton.onClick { pickImage() }
        // The voice field opens the audio picker when tapped rather than taking typed text.
        voiceInput.onClick { pickAudio() }
        save.onClick {
            val contact = Contact().apply {
                name = nameInput.text.toString()
                number = numberInput.text.toString()
                imageUrl = imageName
                soundUrl = audioName
            }
            // The insert runs before the post, so a subscriber that re-queries on the Contact
            // event already sees the new row.
            FlowManager.getModelAdapter(Contact::class.java).insert(contact, FlowManager.getWritableDatabaseForTable(Contact::class.java))
            EventBus.getDefault().post(contact)
            finish()
        }
    }

    override fun createPresenter() = MvpBasePresenter<CreateEditContactActivity>()
}
