/*
 * Robolectric tests of the launcher path. The manifest's Application is initialised, and the
 * launcher is the splash, which steps through its status texts and widens its progress bar. The
 * splash then starts MainActivity at HOME_URL and finishes.
 */
package com.elletix.kingbd

import android.os.Looper
import android.view.View
import com.onesignal.OneSignal
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashTest {

    @Test
    fun launcherShowsSplashThenOpensMainActivity() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is MyApplication)
        assertTrue(OneSignal.isInitialized)

        val (splash, seen) = watchSplash()
        assertTrue(splash is SplashActivity)
        val bar = splash.findViewById<View>(R.id.loadingProgress)
        assertEquals(listOf("Initializing Secure Link...", "Verifying Encryption...", "Anti-Hack Check: PASSED", "Launching Platform..."), seen)
        // The bar has reached 240 dp, converted to pixels with the screen density.
        assertEquals((240 * splash.resources.displayMetrics.density).toInt(), bar.layoutParams.width)
        assertFalse(splash.isFinishing)

        // 200 ms more takes the clock past the 3.5 s splash, when MainActivity starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        val next = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        assertTrue(splash.isFinishing)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup()
        assertEquals(MainActivity.HOME_URL, shadowOf(webViewOf(main.get())).lastLoadedUrl)
        main.destroy()
    }

    @Test
    fun leavingOrRotatingDuringSplashOpensMainActivityOnce() {
        val left = Robolectric.buildActivity(SplashActivity::class.java).setup()
        left.get().onBackPressedDispatcher.onBackPressed()
        left.pause().stop().destroy()
        // One splash is backed out and destroyed, another is recreated as on rotation. After 3.5 s
        // exactly one MainActivity start is queued, so neither the destroyed splash nor the
        // recreation adds a second.
        Robolectric.buildActivity(SplashActivity::class.java).setup().recreate()

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500))
        val app = shadowOf(RuntimeEnvironment.getApplication())
        assertEquals(MainActivity::class.java.name, app.nextStartedActivity.component!!.className)
        assertNull(app.nextStartedActivity)
    }
}
