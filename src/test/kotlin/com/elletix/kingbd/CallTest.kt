/*
 * Robolectric tests that drive a call data message through MyFirebaseService.onMessageReceived.
 * They check the ring, the posted call notification, the call screen it starts, and what follows
 * an answer, a decline or silent mode. Each test zeroes the service's two static timestamps so the
 * four-second windows do not carry over between tests, and turns silent mode off afterwards.
 * Started activities are read from the application's queue, so tests that expect no call screen
 * consume or clear earlier entries first.
 */
package com.elletix.kingbd

import android.app.Notification
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.os.Looper
import android.os.Vibrator
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowNotificationManager
import org.robolectric.shadows.util.DataSource
import java.time.Duration

/** The user has granted full-screen intents; Robolectric's own NotificationManager refuses them. */
@Implements(NotificationManager::class)
class FullScreenGranted : ShadowNotificationManager() {
    /**
     * Robolectric calls this in place of NotificationManager.canUseFullScreenIntent, so code
     * asking the manager gets true.
     */
    @Implementation
    protected fun canUseFullScreenIntent() = true
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [FullScreenGranted::class])
class CallTest {

    private val app = RuntimeEnvironment.getApplication()
    private val notifications get() = shadowOf(app.getSystemService(NotificationManager::class.java))
    private val vibrator get() = shadowOf(app.getSystemService(Vibrator::class.java))

    // The 4-second windows are process-wide: each test starts outside them.
    @Before
    fun outsideWindows() {
        // Zero puts the last decline and the last processed call far in the past, outside any
        // four-second window measured from now.
        for (name in listOf("lastDeclinedCallTime", "lastCallProcessedTime")) {
            MyFirebaseService::class.java.getDeclaredField(name).apply { isAccessible = true }.setLong(null, 0L)
        }
    }

    @After
    fun silentOff() = setSilentFromPage(false)

    private fun call(url: String) {
        val message = RemoteMessage.Builder("app")
            .setData(mapOf("type" to "call", "call_url" to url, "caller_name" to "Rahim", "match_title" to "Final", "voice_url" to "https://user.example/v.mp3"))
            .build()
        // Each call uses a fresh service instance; idling the main looper then runs any work the
        // message posted there before the asserts look at it.
        Robolectric.setupService(MyFirebaseService::class.java).onMessageReceived(message)
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Takes the next started activity and keeps it only if it is the call screen, so each use
     * consumes one queue entry.
     */
    private fun startedCallScreen(): Intent? = shadowOf(app).nextStartedActivity
        ?.takeIf { it.component?.className == NotificonCallActivity::class.java.name }

    private fun callScreen(intent: Intent) = Robolectric.buildActivity(NotificonCallActivity::class.java, intent).setup()

    @Test
    fun callMessageRingsPostsCallNotificationAndOpensCallScreen() {
        call("https://user.example/match/1")

        assertTrue(vibrator.isVibrating)
        assertEquals(listOf(0L, 1000, 500, 1000, 500, 1000), vibrator.pattern.toList())
        val posted = notifications.getNotification(MyFirebaseService.CALL_NOTIFICATION_ID)
        // The template extra names Notification.CallStyle, which carries separate answer and
        // decline intents; the answer intent sets auto_answer, so the screen answers as soon as it
        // is shown.
        assertEquals("android.app.Notification\$CallStyle", posted.extras.getString(Notification.EXTRA_TEMPLATE))
        val decline = shadowOf(posted.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java))
        assertEquals("ACTION_DECLINE_CALL", decline.savedIntent.action)
        val answer = shadowOf(posted.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent::class.java))
        assertTrue(answer.savedIntent.getBooleanExtra("auto_answer", false))

        val screen = callScreen(startedCallScreen()!!).get()
        assertEquals("Rahim", screen.findViewById<TextView>(R.id.tvCallTitle).text.toString())
        assertEquals("Final", screen.findViewById<TextView>(R.id.tvCallSubtitle).text.toString())

        // 35 seconds of test clock passes the scheduled stop, which turns the vibration off with
        // no user action.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(35))
        assertFalse(vibrator.isVibrating)
    }

    @Test
    fun sameUrlWithinFourSecondsIsDroppedWhileAnotherUrlRings() {
        call("https://user.example/match/2")
        assertNotNull(startedCallScreen())
        // A repeat of the same URL inside the window starts no screen, while the next, different
        // URL does.
        call("https://user.example/match/2")
        assertNull(startedCallScreen())
        call("https://user.example/match/3")
        assertNotNull(startedCallScreen())
    }

    @Test
    fun declineFromCallScreenStopsRingingAndDropsNextCall() {
        call("https://user.example/match/4")
        val controller = callScreen(startedCallScreen()!!)
        controller.get().findViewById<TextView>(R.id.btnCallDecline).performClick()

        assertTrue(controller.get().isFinishing)
        assertFalse(vibrator.isVibrating)
        assertNull(notifications.getNotification(MyFirebaseService.CALL_NOTIFICATION_ID))
        // The decline opens a four-second window in which any call, even to a new URL, starts no
        // call screen.
        call("https://user.example/match/5")
        assertNull(startedCallScreen())
    }

    @Test
    fun declineFromNotificationStopsRingingAndDropsNextCall() {
        call("https://user.example/match/6")
        val posted = notifications.getNotification(MyFirebaseService.CALL_NOTIFICATION_ID)
        // Sending the decline PendingIntent delivers the broadcast to CallDeclineReceiver once the
        // main looper idles.
        posted.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent::class.java)!!.send()
        shadowOf(Looper.getMainLooper()).idle()

        assertFalse(vibrator.isVibrating)
        assertNull(notifications.getNotification(MyFirebaseService.CALL_NOTIFICATION_ID))
        // Drops the call screen started by the first call, so only the call after the decline is
        // checked.
        shadowOf(app).clearNextStartedActivities()
        call("https://user.example/match/7")
        assertNull(startedCallScreen())
    }

    @Test
    fun answerPlaysVoiceThenOpensCallUrlInMainActivity() {
        // Registers a 1000 ms clip with no preparation delay for the voice URL, so the shadow
        // player prepares, plays and completes within the 1100 ms idled below.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("https://user.example/v.mp3"), ShadowMediaPlayer.MediaInfo(1000, 0))
        call("https://user.example/match/8")
        val controller = callScreen(startedCallScreen()!!)
        controller.get().findViewById<TextView>(R.id.btnCallAnswer).performClick()

        assertFalse(vibrator.isVibrating)
        assertNull(notifications.getNotification(MyFirebaseService.CALL_NOTIFICATION_ID))
        // Nothing opens while the voice is still playing; the URL opens only on completion.
        assertNull(shadowOf(app).nextStartedActivity)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100))
        val main = shadowOf(app).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertEquals("https://user.example/match/8", main.getStringExtra("target_url"))
        assertTrue(controller.get().isFinishing)
    }

    @Test
    fun autoAnswerWithUnplayableVoiceOpensCallUrlAtOnce() {
        val intent = Intent(app, NotificonCallActivity::class.java)
            .putExtra("call_url", "https://user.example/match/9")
            .putExtra("voice_url", "")
            .putExtra("auto_answer", true)
        // Because auto_answer is set, setup answers during onCreate; with the empty voice_url the
        // URL opens before any looper idling.
        val screen = callScreen(intent).get()

        assertEquals("https://user.example/match/9", shadowOf(app).nextStartedActivity.getStringExtra("target_url"))
        assertTrue(screen.isFinishing)
    }

    @Test
    fun silentModeDropsCalls() {
        // With silent mode on, a call must neither ring, post a notification nor open a screen.
        setSilentFromPage(true)
        shadowOf(app).clearNextStartedActivities()
        call("https://user.example/match/10")

        assertNull(startedCallScreen())
        assertFalse(vibrator.isVibrating)
        assertNull(notifications.getNotification(MyFirebaseService.CALL_NOTIFICATION_ID))
    }
}

@RunWith(RobolectricTestRunner::class)
class CallWithoutFullScreenTest {

    @Test
    fun refusedFullScreenIntentPostsCustomLayout() {
        // Without the FullScreenGranted shadow, full-screen intents count as refused, so the
        // notification falls back to the custom call layout while still carrying a full-screen
        // intent.
        MyFirebaseService.showFullScreenCall(RuntimeEnvironment.getApplication(), "https://user.example/match/11", "Karim", "Semi")
        val posted = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager::class.java))
            .getNotification(MyFirebaseService.CALL_NOTIFICATION_ID)

        assertEquals(R.layout.notif_incoming_call, posted.contentView.layoutId)
        assertNotNull(posted.fullScreenIntent)
        // Stops any ring the call left, since the helper's state and timer are process-wide.
        CallRingtoneHelper.stopRinging()
    }
}
