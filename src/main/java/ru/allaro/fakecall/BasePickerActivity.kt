/*
 * Launches the system content picker for an image or an audio file. When a result arrives with a
 * URI, it copies the content into the matching app folder and then calls the subclass hook. An
 * image copy's name lands only in tempImageName, so the subclass decides whether it becomes
 * imageName, while a voice copy goes straight into audioName.
 */
package ru.allaro.fakecall

import android.app.Activity
import android.content.Intent
import android.net.Uri
import com.hannesdorfmann.mosby3.mvp.MvpActivity
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import java.io.File
import ru.allaro.fakecall.util.getAudioDir
import ru.allaro.fakecall.util.getImageDir

/**
 * A screen that lets the user pick an image and a voice: the picked content is copied into the
 * image or voice folder, and the copy's name is handed to [saveImage] or [preSaveAudio].
 */
abstract class BasePickerActivity<V : MvpView, P : MvpPresenter<V>> : MvpActivity<V, P>() {
    var imageName: String? = null
    /**
     * Set on every image pick just before saveImage runs, and read by the subclass there.
     */
    var tempImageName: String? = null
    var audioName: String? = null

    abstract fun saveImage()

    abstract fun preSaveAudio()

    fun pickImage() = startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), PICK_IMAGE)

    fun pickAudio() = startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("audio/*"), PICK_AUDIO)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val uri = data?.data
        // A cancelled picker or a result without a URI leaves every name and folder untouched.
        if (resultCode != Activity.RESULT_OK || uri == null) return
        if (requestCode == PICK_IMAGE) {
            tempImageName = copy(uri, getImageDir())
            saveImage()
        } else if (requestCode == PICK_AUDIO) {
            audioName = copy(uri, getAudioDir())
            preSaveAudio()
        }
    }

    private fun copy(uri: Uri, dir: File): String {
        // The copy is named by the current time in milliseconds, with no extension, and that bare
        // name is what callers store.
        val name = System.currentTimeMillis().toString()
        // Both streams are closed by use even when copying throws; FileOutputStream truncates any
        // file already under that name.
        contentResolver.openInputStream(uri)!!.use { input -> File(dir, name).outputStream().use { input.copyTo(it) } }
        return name
    }

    companion object {
        const val PICK_IMAGE = 1
        const val PICK_AUDIO = 2
    }
}
