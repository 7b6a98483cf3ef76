// Stand-in for the AppsGeyser ad SDK (not served by any reachable registry): the calls this app
// makes, showing no ads.
package com.appsgeyser.sdk

import android.app.Activity
import android.content.Context

object AppsgeyserSDK {
    fun onResume(activity: Activity) {}

    fun onPause(activity: Activity) {}

    fun getFullScreenBanner(context: Context) = FullScreenBanner()

    class FullScreenBanner {
        fun load(tag: String) {}
    }
}
