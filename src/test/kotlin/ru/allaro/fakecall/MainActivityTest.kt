/*
 * Checks MainActivity both as first built and after recreate: the three tab titles, and that
 * moving to the callers tab brings its FAB back. The recreated pass covers the path where pages
 * are recovered from the fragment manager instead of being built anew.
 */
package ru.allaro.fakecall

import android.os.Looper
import android.support.design.widget.FloatingActionButton
import android.support.design.widget.TabLayout
import android.view.View
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.allaro.fakecall.base.view.ContactListView
import ru.allaro.fakecall.base.view.SchedulledCallListView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensOnThreeTabsAndShowsEachTabsFab() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        for (recreated in listOf(false, true)) {
            if (recreated) controller.recreate()
            val main = controller.get()
            val tabs = main.findViewById<TabLayout>(R.id.tabs)
            assertEquals(listOf("Calls", "SMS", "Callers"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

            val fab = main.findViewById<FloatingActionButton>(R.id.addContact)
            tab(main, SchedulledCallListView::class.java)
            // Hidden first and given a second to animate out, so the FAB showing again can only
            // come from the page change.
            fab.hide()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            assertNotEquals(View.VISIBLE, fab.visibility)
            tab(main, ContactListView::class.java)
            assertEquals(View.VISIBLE, fab.visibility)
        }
    }
}
