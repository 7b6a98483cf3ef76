/*
 * Registers the presenter, not the fragment, with the default EventBus once the view is built, and
 * unregisters it before the view is torn down. Subscriber methods on presenters therefore run only
 * while there is a view for them to update.
 */
package ru.allaro.fakecall.base.view

import android.os.Bundle
import android.view.View
import com.hannesdorfmann.mosby3.mvp.MvpFragment
import com.hannesdorfmann.mosby3.mvp.MvpPresenter
import com.hannesdorfmann.mosby3.mvp.MvpView
import org.greenrobot.eventbus.EventBus

/** A list whose presenter receives the app's events while the list's view exists. */
abstract class BaseFragment<V : MvpView, P : MvpPresenter<V>> : MvpFragment<V, P>() {
    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        EventBus.getDefault().register(presenter)
    }

    override fun onDestroyView() {
        EventBus.getDefault().unregister(presenter)
        super.onDestroyView()
    }
}
