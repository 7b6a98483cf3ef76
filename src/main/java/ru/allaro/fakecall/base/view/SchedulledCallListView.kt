/*
 * A scheduled-list screen whose presenter is built with false; the SMS screen passes true.
 */
package ru.allaro.fakecall.base.view

import ru.allaro.fakecall.base.presenter.ScheduledListPresenter

class SchedulledCallListView : ScheduledListView() {
    override fun createPresenter(): ScheduledListPresenter<ScheduledListView> {
        return ScheduledListPresenter(false)
    }
}
