package com.elletix.kingbd

import android.os.Looper
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The start, run by the README's start command and not by the test suite: it plays Android's part
 * (the manifest's Application, then a tap on the launcher icon) and then FCM's (a new token).
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {

    @Test
    fun start() {
        println("Application: ${RuntimeEnvironment.getApplication().javaClass.name}")
        val (splash, seen) = watchSplash()
        seen.forEach { println("${splash.javaClass.simpleName}: $it") }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(splash).nextStartedActivity
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        println("${next.component!!.shortClassName} shows ${shadowOf(webViewOf(main)).lastLoadedUrl}")

        Robolectric.setupService(MyFirebaseService::class.java).onNewToken("example-fcm-token")
        // The registration runs on its own thread; the players API stand-in prints it.
        Thread.sleep(2000)
    }
}
