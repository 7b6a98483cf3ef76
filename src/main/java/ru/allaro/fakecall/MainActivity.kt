/*
 * Builds the three-page pager, colours the action bar and tabs from Config, and wires the search
 * box to the callers page. pages is fixed once per activity instance, and both the adapter and the
 * page listener read from it, so their indices follow the titles array: calls, SMS, callers.
 */
package ru.allaro.fakecall

import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.view.Menu
import android.view.MenuItem
import kotlinx.android.synthetic.main.activity_main.*
import ru.allaro.fakecall.base.view.ContactListView
import ru.allaro.fakecall.base.view.ScheduledListView
import ru.allaro.fakecall.base.view.SchedulledCallListView
import ru.allaro.fakecall.base.view.SchedulledSmsListView
import ru.allaro.fakecall.config.Config

/** Three tabs: scheduled calls, scheduled SMS and saved callers, whom the search filters. */
class MainActivity : AppCompatActivity() {
    private lateinit var pages: List<Fragment>
    /**
     * Index 2 matches the third entry of titles, the callers tab; the cast fails if pages is in
     * any other order.
     */
    private val contactListView get() = pages[2] as ContactListView
    private val titles = intArrayOf(R.string.calls, R.string.sms, R.string.callers)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A recreated activity gets its tabs back from the fragment manager, and the pager shows those.
        pages = supportFragmentManager.fragments.takeIf { it.size == 3 }
                ?: listOf(SchedulledCallListView(), SchedulledSmsListView(), ContactListView())
        setContentView(R.layout.activity_main)
        supportActionBar?.setBackgroundDrawable(ColorDrawable(Config.primaryColor))
        tabs.setBackgroundColor(Config.primaryColor)
        tabs.setSelectedTabIndicatorColor(Config.accentColor)

        // With 3 pages this is 2, so every page stays attached and keeps its view and presenter
        // while another tab is shown.
        pager.offscreenPageLimit = pages.size - 1
        pager.adapter = object : FragmentPagerAdapter(supportFragmentManager) {
            // FragmentPagerAdapter asks for an item only when the fragment manager holds no page
            // for that position, so the fragments in pages are the ones displayed.
            override fun getItem(position: Int) = pages[position]
            override fun getCount() = pages.size
            override fun getPageTitle(position: Int) = getString(titles[position])
        }
        pager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) {
                val page = pages[position]
                // The calls and SMS pages show their own FAB; any other page, which here is only
                // the callers page, gets the callers FAB.
                if (page is ScheduledListView) page.showFab() else contactListView.showFab()
            }
        })
        tabs.setupWithViewPager(pager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        val searchView = SearchView(this)
        // The callers page is the query listener, so the search filters callers whichever tab is
        // open.
        searchView.setOnQueryTextListener(contactListView)
        menu.add(R.string.search).setActionView(searchView).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
        return true
    }
}
