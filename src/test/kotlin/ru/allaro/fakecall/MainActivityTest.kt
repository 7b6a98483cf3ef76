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
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import ru.allaro.fakecall.base.view.ContactListView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun opensOnThreeTabsAndShowsEachTabsFab() {
        val main = start(MainActivity::class.java)
        val tabs = main.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Calls", "SMS", "Callers"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })

        val fab = main.findViewById<FloatingActionButton>(R.id.addContact)
        fab.hide()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertNotEquals(View.VISIBLE, fab.visibility)
        tab(main, ContactListView::class.java)
        assertEquals(View.VISIBLE, fab.visibility)
    }
}
