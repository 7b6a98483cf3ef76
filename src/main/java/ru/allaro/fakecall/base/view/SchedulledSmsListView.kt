/*
 * A scheduled-list screen whose presenter is built with true; the call screen passes false.
 */
package ru.allaro.fakecall.base.view

import ru.allaro.fakecall.base.presenter.ScheduledListPresenter

class SchedulledSmsListView : ScheduledListView() {
    override fun createPresenter(): ScheduledListPresenter<ScheduledListView> {
        return ScheduledListPresenter(true)
    }
}
