package com.elletix.kingbd

import android.app.Activity
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.TextView
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import java.time.Duration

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

/**
 * Launches from the icon with frames held to the test clock, runs the clock 3.3 s in 100 ms steps
 * (inside the splash's 3.5 s) and gives the splash with the status texts it showed, in order.
 */
fun watchSplash(): Pair<Activity, List<String>> {
    ShadowChoreographer.setPaused(true)
    val splash = launchFromIcon()
    val status = splash.findViewById<TextView>(R.id.systemStatus)
    val seen = mutableListOf<String>()
    repeat(33) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        if (seen.lastOrNull() != status.text.toString()) seen += status.text.toString()
    }
    return splash to seen
}
