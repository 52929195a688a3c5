/*
 * At process start, turns on verbose OneSignal logging and then initializes the SDK with the app
 * ID kept in the companion object.
 */
package com.elletix.kingbd

import android.app.Application
import com.onesignal.OneSignal
import com.onesignal.debug.LogLevel

class MyApplication : Application() {

    override fun onCreate() {
        super.onCreate()

        // OneSignal init
        OneSignal.Debug.logLevel = LogLevel.VERBOSE
        OneSignal.initWithContext(this, ONESIGNAL_APP_ID)
    }

    companion object {
        private const val ONESIGNAL_APP_ID = "YOUR_ONESIGNAL_APP_ID"
    }
}
