/*
 * Robolectric tests for ordinary messages: each payload goes through a fresh MyFirebaseService,
 * and the posted notifications are read back from the shadow NotificationManager. The tests check
 * the heads-up channel and title, and that the tap intent loads its URL in MainActivity. They also
 * check the fallback title, that blank bodies and four-second repeats are dropped, and the
 * minimum-priority channel in silent mode, which is cleared after each test.
 */
package com.elletix.kingbd

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class HeadsUpTest {

    private val notifications get() = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))

    private fun receive(vararg data: Pair<String, String>) =
        Robolectric.setupService(MyFirebaseService::class.java).onMessageReceived(RemoteMessage.Builder("app").setData(mapOf(*data)).build())

    @After
    fun silentOff() = setSilentFromPage(false)

    @Test
    fun messagePostsHeadsUpWhoseTapOpensItsUrl() {
        receive("title" to "Offer", "message" to "50% bonus", "url" to "https://user.example/offer")

        val posted = notifications.allNotifications.single()
        assertEquals("top1king_heads_up_popup_channel_v14", posted.channelId)
        assertEquals("Offer", posted.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(posted.contentIntent).savedIntent
        val main = Robolectric.buildActivity(MainActivity::class.java, tap).setup()
        assertEquals("https://user.example/offer", shadowOf(webViewOf(main.get())).lastLoadedUrl)
        main.destroy()
    }

    @Test
    fun notificationPayloadWithoutTitleTakesAppName() {
        val payload = Bundle().apply {
            // Keys in the gcm.notification. form fill RemoteMessage's notification part; no title
            // key is given, so the title must come from elsewhere.
            putString("gcm.n.e", "1")
            putString("gcm.notification.body", "Match starts soon")
        }
        Robolectric.setupService(MyFirebaseService::class.java).onMessageReceived(RemoteMessage(payload))

        val posted = notifications.allNotifications.single()
        assertEquals("Sample App", posted.extras.getString(Notification.EXTRA_TITLE))
        assertEquals("Match starts soon", posted.extras.getString(Notification.EXTRA_TEXT))
    }

    @Test
    fun blankBodyAndRepeatWithinFourSecondsPostNothing() {
        // A body of only whitespace counts as blank, so nothing is posted.
        receive("title" to "Empty", "message" to " ", "url" to "https://user.example/empty")
        assertEquals(0, notifications.size())

        // Here the text comes from body rather than message; the identical second message inside
        // four seconds is dropped, leaving one notification.
        receive("title" to "Twice", "body" to "Same text")
        receive("title" to "Twice", "body" to "Same text")
        assertEquals(1, notifications.size())
    }

    @Test
    fun silentModePostsAtMinimumPriority() {
        setSilentFromPage(true)
        // alert is another key that the text is taken from.
        receive("title" to "Quiet", "alert" to "Score update")

        val posted = notifications.allNotifications.single()
        assertEquals("top1king_silent_min_channel_v3", posted.channelId)
        @Suppress("DEPRECATION")
        assertEquals(Notification.PRIORITY_MIN, posted.priority)
        assertNotNull(posted.contentIntent)
    }
}
