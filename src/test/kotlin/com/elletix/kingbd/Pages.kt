package com.elletix.kingbd

import android.app.Activity
import android.view.ViewGroup
import android.webkit.WebView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

fun webViewOf(activity: Activity) = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView

/** Calls the main screen's JavaScript interface as the page does. */
fun setSilentFromPage(on: Boolean) {
    val page = Robolectric.buildActivity(MainActivity::class.java).setup()
    val bridge = shadowOf(webViewOf(page.get())).getJavascriptInterface("Android")
    bridge.javaClass.getMethod("setSilentDndGameActive", Boolean::class.java).apply { isAccessible = true }.invoke(bridge, on)
    page.destroy()
}

/** Starts the manifest's launcher activity as a tap on the app's icon does. */
fun launchFromIcon(): Activity {
    val app = RuntimeEnvironment.getApplication()
    val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
    @Suppress("UNCHECKED_CAST")
    val launcher = Class.forName(launch.component!!.className) as Class<Activity>
    return Robolectric.buildActivity(launcher, launch).setup().get()
}
