/*
 * Starts the launcher with native graphics, prints the texts a user could see and draws the window
 * into a PNG. The texts function also serves the tests as shows.
 */
package ru.allaro.fakecall

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the README's start command. Starts the launcher as the device would, prints the
 * texts the screen shows and saves a picture of it to target/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        show(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "target/screen.png")
    }

    companion object {
        fun show(activity: Activity, png: String) {
            val root = activity.window.decorView
            println("${activity.javaClass.simpleName} shows:")
            texts(root).forEach { println("  $it") }
            // The window must already be laid out, because a zero width or height makes
            // createBitmap throw.
            val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            // The path is relative to the working directory, and its target folder must already
            // exist.
            File(png).outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("picture: $png")
        }

        fun texts(view: View): List<String> = when {
            // A view that is not shown, or that has no part inside the visible area, gives
            // nothing. Otherwise texts come depth-first in child order.
            !view.isShown || !view.getGlobalVisibleRect(Rect()) -> emptyList()
            // An empty text falls back to the hint, and a view with neither is left out.
            view is TextView -> listOf(view.text.ifEmpty { view.hint ?: "" }.toString()).filter { it.isNotEmpty() }
            view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
            else -> emptyList()
        }
    }
}
