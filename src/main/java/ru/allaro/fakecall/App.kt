/*
 * Initialises DBFlow at process start, before any screen or receiver queries the database.
 */
package ru.allaro.fakecall

import android.app.Application
import com.raizlabs.android.dbflow.config.FlowManager

class App : Application() {
    override fun onCreate() {
        super.onCreate()
        FlowManager.init(this)
    }
}
