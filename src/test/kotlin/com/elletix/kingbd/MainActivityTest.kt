/*
 * Robolectric tests of the WebView screen: which URL it loads from the launching intent, that a
 * later intent reloads the open screen, that currentActivity points at it until destroy, and that
 * the page's interface switches silent mode.
 */
package com.elletix.kingbd

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Mirrors a notification tap: the URL in two extras and as data, with the flags that route a
     * tap to the open screen's onNewIntent.
     */
    private fun notificationTap(url: String) = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
        .putExtra("target_url", url).putExtra("url", url).setData(Uri.parse(url))
        .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)

    @Test
    fun loadsNotificationUrlAlsoWhenAlreadyOpen() {
        val controller = Robolectric.buildActivity(MainActivity::class.java, notificationTap("https://user.example/offer")).setup()
        val web = shadowOf(webViewOf(controller.get()))
        assertEquals("https://user.example/offer", web.lastLoadedUrl)
        val settings = webViewOf(controller.get()).settings
        assertTrue(settings.javaScriptEnabled && settings.domStorageEnabled)
        assertSame(controller.get(), MainActivity.currentActivity?.get())

        // newIntent delivers to the existing activity, so onNewIntent must reload the WebView with
        // the new URL.
        controller.newIntent(notificationTap("https://user.example/pay"))
        assertEquals("https://user.example/pay", web.lastLoadedUrl)

        controller.destroy()
        // onDestroy clears currentActivity only while it still points at this screen.
        assertNull(MainActivity.currentActivity)
    }

    @Test
    fun urlComesFromFirstPresentExtraThenDataThenHome() {
        fun loaded(intent: Intent) = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
            .let { c -> shadowOf(webViewOf(c.get())).lastLoadedUrl.also { c.destroy() } }
        val app = RuntimeEnvironment.getApplication()

        // action_url comes before link in the extra order, so it wins, and any extra outranks the
        // data URI.
        assertEquals("https://user.example/b", loaded(Intent(app, MainActivity::class.java)
            .putExtra("link", "https://user.example/c").putExtra("action_url", "https://user.example/b").setData(Uri.parse("https://user.example/d"))))
        // With no extras the data URI is used; with neither, HOME_URL is loaded.
        assertEquals("https://user.example/d", loaded(Intent(app, MainActivity::class.java).setData(Uri.parse("https://user.example/d"))))
        assertEquals(MainActivity.HOME_URL, loaded(Intent(app, MainActivity::class.java)))
    }

    @Test
    fun pageTurnsSilentModeOnAndOff() {
        assertFalse(MainActivity.isSilentDndGameActive())
        setSilentFromPage(true)
        assertTrue(MainActivity.isSilentDndGameActive())
        setSilentFromPage(false)
        assertFalse(MainActivity.isSilentDndGameActive())
    }
}
