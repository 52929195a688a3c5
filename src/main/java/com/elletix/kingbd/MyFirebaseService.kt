/*
 * Turns incoming push messages into alerts and keeps a push token registered with a remote
 * endpoint. Call-type data messages go through showFullScreenCall, which wakes the screen, starts
 * a ringtone, posts a call notification and then tries to open NotificonCallActivity directly. All
 * other messages become a heads-up notification, or a silent one while MainActivity reports silent
 * mode, and tapping it opens MainActivity. New tokens are posted as JSON on a background thread,
 * using an external id resolved from shared preferences. The companion holds timestamps and keys
 * for process-wide 4-second windows, and calling recordCallDeclined suppresses any call that
 * arrives within 4 seconds afterwards.
 */
package com.elletix.kingbd

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.media.AudioAttributes
import android.media.RingtoneManager
import android.os.PowerManager
import android.util.Log
import android.widget.RemoteViews

import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import androidx.core.graphics.drawable.IconCompat

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import java.net.HttpURLConnection
import java.net.URL

import kotlin.text.Charsets

import org.json.JSONObject

/**
 * The service entry points are onMessageReceived and onNewToken. The call and registration logic
 * sits in the companion, so it needs only a Context and can also run outside a service instance.
 */
class MyFirebaseService : FirebaseMessagingService() {

    /**
     * Fields here are static for the process, so the dedup windows carry across service instances
     * but reset when the process restarts.
     */
    companion object {
        const val NOTIFICON_APP_ID = "YOUR_NOTIFICON_APP_ID"
        const val NOTIFICON_API_URL = "https://notify.example/api/v1/players"
        const val CALL_NOTIFICATION_ID = 1001
        /**
         * Set only after an HTTP 200 registration. sendRegistrationToServer skips the request when
         * the resolved id and the token equal these values, so each id and token pair is sent at
         * most once per process after it succeeds.
         */
        private var lastSyncedExternalId = ""
        private var lastSyncedToken = ""
        /**
         * Time and URL of the last call that passed the checks in showFullScreenCall. Together
         * they drop repeats of the same (or a blank) URL for 4000 ms.
         */
        private var lastCallProcessedTime = 0L
        /**
         * Read only by the decline window in showFullScreenCall, which drops every call within
         * 4000 ms of this time, whatever its URL.
         */
        private var lastDeclinedCallTime = 0L
        private var lastProcessedCallUrl = ""
        private var lastDeclinedCallUrl = ""

        /**
         * Records the decline time. For example, a decline at t=10_000 drops a call arriving at
         * t=13_500 (3500 < 4000), but a call at t=14_000 is shown.
         */
        fun recordCallDeclined(callUrl: String = "") {
            lastDeclinedCallTime = System.currentTimeMillis()
            lastDeclinedCallUrl = callUrl
        }

        /**
         * Time and title::message::url key of the last heads-up notification, used by
         * showHeadsUpNotification to drop an identical message within 4 seconds.
         */
        private var lastNotificationTime = 0L
        private var lastNotificationKey = ""

        // Opens the call screen through the current MainActivity when it is alive,
        // otherwise starts the given intent directly from the context.
        private fun startCallActivity(context: Context, intent: Intent) {
            val activity = MainActivity.currentActivity?.get()
            // The live activity is used only while it is not finishing or destroyed. Otherwise the
            // method falls back to the caller's context.
            if (activity != null && !activity.isFinishing && !activity.isDestroyed) {
                try {
                    // Only the extras are copied from the given intent, so its NEW_TASK flag is
                    // not carried over. Launching from an existing activity does not need it.
                    val launchIntent = Intent(activity, NotificonCallActivity::class.java).apply {
                        putExtras(intent)
                        addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
                    }
                    activity.startActivity(launchIntent)
                    return
                } catch (_: Throwable) {}
            }
            // Starting an activity from a background context can be refused by the platform. The
            // error is only logged, because the notification's full-screen intent remains as the
            // path to the call screen.
            try {
                context.startActivity(intent)
            } catch (e: Throwable) {
                Log.d("NOTIFICON", "Direct startActivity deferred to FullScreenIntent: ${e.message}")
            }
        }

        /**
         * Order matters: the decline window and dedup checks come first, then the wake lock,
         * ringtone, PendingIntents and notification. The direct activity launch comes last.
         * Example: a call for URL A at t=0 is shown, A again at t=3000 is dropped, and URL B at
         * t=3000 is shown.
         */
        fun showFullScreenCall(context: Context, callUrl: String, callerName: String, subtitle: String, voiceUrl: String = "") {
            val now = System.currentTimeMillis()
            if (now - lastDeclinedCallTime < 4000) return

            // Dedup applies only when the URL repeats or is blank, so a call with a different URL
            // always passes even inside the 4-second window.
            if (callUrl == lastProcessedCallUrl || callUrl.isBlank()) {
                if (now - lastCallProcessedTime < 4000) return
            }
            // The state is recorded before any alert work, so a call whose notification later
            // fails still blocks repeats for 4 seconds.
            lastCallProcessedTime = now
            lastProcessedCallUrl = callUrl

            try {
                // The wake lock turns the screen on and releases itself after the 15_000 ms
                // timeout, because it is never released explicitly. Any failure here is ignored
                // and the alert continues.
                val pm = context.getSystemService(Context.POWER_SERVICE) as PowerManager
                val wl = pm.newWakeLock(
                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        or PowerManager.FULL_WAKE_LOCK
                        or PowerManager.ACQUIRE_CAUSES_WAKEUP
                        or PowerManager.ON_AFTER_RELEASE,
                    "SampleApp:CallWakeLock"
                )
                wl.acquire(15_000L)
            } catch (_: Throwable) {}

            // Starts the call ringtone.
            try {
                // A ringtone failure is only logged, so the notification and screen launch still
                // run.
                CallRingtoneHelper.startRinging(
                    context,
                    35,
                    callerName,
                    subtitle,
                    callUrl,
                    true
                )
            } catch (e: Throwable) {
                android.util.Log.e("NOTIFICON", "Ringtone start error: ${e.message}")
            }

            // The URL is written under four extra keys and the subtitle as match_title.
            // call_timestamp carries the time that passed the dedup checks.
            val callIntent = Intent(context, NotificonCallActivity::class.java).apply {
                putExtra("CALL_URL", callUrl)
                putExtra("call_screen_url", callUrl)
                putExtra("call_url", callUrl)
                putExtra("match_url", callUrl)
                putExtra("voice_url", voiceUrl)
                putExtra("caller_name", callerName)
                putExtra("match_title", subtitle)
                putExtra("call_timestamp", now)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_SINGLE_TOP
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            }
            // Content, decline and answer use distinct request codes 1001, 1002 and 1003.
            // PendingIntent matching ignores extras, so the answer intent with auto_answer would
            // otherwise collide with this one. With FLAG_UPDATE_CURRENT, a later call refreshes
            // the extras of an existing PendingIntent.
            val pendingIntent = PendingIntent.getActivity(
                context,
                CALL_NOTIFICATION_ID,
                callIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Decline: broadcast handled by CallDeclineReceiver.
            val declineIntent = Intent(context, CallDeclineReceiver::class.java).apply {
                // The broadcast carries the call URL so the receiver can tell which call was
                // declined.
                action = "ACTION_DECLINE_CALL"
                putExtra("call_url", callUrl)
            }
            val declinePendingIntent = PendingIntent.getBroadcast(
                context,
                1002,
                declineIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Answer: opens the call screen with auto_answer set.
            val answerIntent = Intent(context, NotificonCallActivity::class.java).apply {
                putExtra("CALL_URL", callUrl)
                putExtra("call_screen_url", callUrl)
                putExtra("call_url", callUrl)
                putExtra("match_url", callUrl)
                putExtra("voice_url", voiceUrl)
                putExtra("caller_name", callerName)
                putExtra("match_title", subtitle)
                putExtra("call_timestamp", now)
                putExtra("auto_answer", true)
                addFlags(
                    Intent.FLAG_ACTIVITY_NEW_TASK
                        or Intent.FLAG_ACTIVITY_CLEAR_TOP
                        or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT
                )
            }
            val answerPendingIntent = PendingIntent.getActivity(
                context,
                1003,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )

            // Set only when nm.notify succeeds. The custom-layout notification below runs only
            // while it is still false.
            var notificationPosted = false

            try {
                val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as android.app.NotificationManager
                // Re-creating an existing channel id does not change its vibration or sound
                // settings, so these settings take effect only when the channel is first created.
                // The channel plays no sound of its own because audio comes from
                // CallRingtoneHelper.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                    val vibPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
                    val channel = android.app.NotificationChannel(
                        "top1king_incoming_call_channel_v51",
                        "Incoming Lineups Call",
                        android.app.NotificationManager.IMPORTANCE_HIGH
                    ).apply {
                        enableLights(true)
                        lightColor = android.graphics.Color.RED
                        enableVibration(true)
                        vibrationPattern = vibPattern
                        setShowBadge(false)
                        setSound(null, null)
                    }
                    nm.createNotificationChannel(channel)
                }

                // From Android 14 the full-screen intent permission can be withheld. A refusal, or
                // an exception from the check, skips the call-style notification and goes straight
                // to the custom layout.
                val canFullScreen = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    try { nm.canUseFullScreenIntent() } catch (e: Throwable) { false }
                } else {
                    true
                }

                if (canFullScreen) {
                    try {
                        // Icon load failures become null, which Person and the builder accept, so
                        // a missing resource does not stop the notification.
                        val launcherIcon = try {
                            IconCompat.createWithResource(context, R.mipmap.ic_launcher)
                        } catch (_: Throwable) {
                            null
                        }

                        val decodedLargeIcon: android.graphics.Bitmap? = try {
                            android.graphics.BitmapFactory.decodeResource(context.resources, R.mipmap.ic_launcher)
                        } catch (_: Throwable) {
                            null
                        }

                        val caller = Person.Builder()
                            .setName(callerName)
                            .setIcon(launcherIcon)
                            .setImportant(true)
                            .build()

                        // CallStyle renders the decline and answer buttons from these two
                        // PendingIntents. Any exception in this block leaves notificationPosted
                        // false, so the fallback runs.
                        val callStyle = NotificationCompat.CallStyle.forIncomingCall(caller, declinePendingIntent, answerPendingIntent)

                        val builder = NotificationCompat.Builder(context, "top1king_incoming_call_channel_v51")
                            .setStyle(callStyle)
                            .addPerson(caller)
                            .setSmallIcon(android.R.drawable.ic_menu_call)
                            .setLargeIcon(decodedLargeIcon)
                            .setContentTitle(callerName)
                            .setContentText(subtitle)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setVibrate(longArrayOf(0, 1000, 500, 1000, 500, 1000))
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setTimeoutAfter(35_000L)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setContentIntent(pendingIntent)
                            .setFullScreenIntent(pendingIntent, true)

                        // A fixed id, so a newer call replaces the previous call alert.
                        // setTimeoutAfter removes the alert after 35 seconds if nobody answers.
                        nm.notify(CALL_NOTIFICATION_ID, builder.build())
                        notificationPosted = true
                    } catch (_: Throwable) {}
                }

                // The fallback layout maps the card, decline and answer views to the same three
                // PendingIntents and still sets the full-screen intent.
                if (!notificationPosted) {
                    try {
                        val views = RemoteViews(context.packageName, R.layout.notif_incoming_call)
                        views.setTextViewText(R.id.tvCallTitle, callerName)
                        views.setTextViewText(R.id.tvCallSubtitle, subtitle)
                        views.setOnClickPendingIntent(R.id.callCardRoot, pendingIntent)
                        views.setOnClickPendingIntent(R.id.btnCallDecline, declinePendingIntent)
                        views.setOnClickPendingIntent(R.id.btnCallAnswer, answerPendingIntent)

                        val builder = NotificationCompat.Builder(context, "top1king_incoming_call_channel_v51")
                            .setSmallIcon(android.R.drawable.ic_menu_call)
                            .setContentTitle(callerName)
                            .setContentText(subtitle)
                            .setCustomContentView(views)
                            .setCustomHeadsUpContentView(views)
                            .setCustomBigContentView(views)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_CALL)
                            .setVibrate(longArrayOf(0, 1000, 500, 1000, 500, 1000))
                            .setOngoing(true)
                            .setAutoCancel(false)
                            .setTimeoutAfter(35_000L)
                            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                            .setContentIntent(pendingIntent)
                            .setFullScreenIntent(pendingIntent, true)

                        nm.notify(CALL_NOTIFICATION_ID, builder.build())
                        notificationPosted = true
                    } catch (e: Throwable) {
                        android.util.Log.e("NOTIFICON", "Call notification error: ${e.message}")
                    }
                }
            } catch (e: Throwable) {
                // Catches failures outside the two builders, such as getting the service or
                // creating the channel. The activity launch below still runs.
                android.util.Log.e("NOTIFICON", "Call notification error: ${e.message}")
            }

            // Try to open the call screen right away on the main thread.
            android.os.Handler(android.os.Looper.getMainLooper()).post {
                // This runs after the notification has been posted, so if the platform refuses the
                // launch the notification's full-screen intent still leads to the call screen.
                startCallActivity(context, callIntent)
            }
        }

        /**
         * Resolves the external id before sending. A blank or guest_ id gives way to a saved
         * user_id. Otherwise a given guest_ id is kept, and a blank one becomes guest_ plus the
         * lowercased model with spaces as underscores (model "Pixel 7" gives guest_pixel_7).
         */
        fun sendRegistrationToServer(context: Context? = null, token: String, externalId: String = "", onResult: ((Boolean, Int, String) -> Unit)? = null) {
            if (token.isBlank() || NOTIFICON_APP_ID.isBlank()) {
                // Code -1 marks a local failure with no HTTP status, the same code used for
                // network exceptions.
                onResult?.invoke(false, -1, "FCM Token or App ID is empty")
                return
            }

            // Without a context there are no prefs, so no saved id is read and no successful id is
            // stored.
            val prefs: SharedPreferences? = context?.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            val savedId = prefs?.getString("user_id", "") ?: ""

            var currentExternalId = externalId
            if (externalId.isBlank() || externalId.startsWith("guest_")) {
                if (savedId.isNotBlank()) {
                    currentExternalId = savedId
                } else if (externalId.isBlank()) {
                    currentExternalId = ""
                }
            }

            val model = android.os.Build.MODEL.replace(" ", "_").lowercase()
            if (currentExternalId.isBlank()) {
                currentExternalId = "guest_$model"
            }

            // When the id and token were already synced, the method returns without starting the
            // thread and without invoking onResult.
            if (currentExternalId == lastSyncedExternalId && lastSyncedExternalId.isNotBlank() && token == lastSyncedToken) {
                return
            }

            // The request runs on a plain background thread, so onResult is invoked on that
            // thread, not on the main thread.
            Thread {
                sendRegistrationRequest(currentExternalId, prefs, onResult, token)
            }.start()
        }

        /**
         * Overload for callers without a Context. It reads and writes no preferences and reports
         * no result.
         */
        fun sendRegistrationToServer(token: String, externalId: String = "") {
            sendRegistrationToServer(null, token, externalId, null)
        }

        /**
         * Sends one blocking POST with the token and the id each repeated under several keys, plus
         * device and OS fields. Connect and read each time out after 15 seconds.
         */
        private fun sendRegistrationRequest(externalId: String, prefs: SharedPreferences?, onResult: ((Boolean, Int, String) -> Unit)?, token: String) {
            try {
                val url = URL(System.getProperty("notificon.api.url", NOTIFICON_API_URL))
                val conn = url.openConnection() as HttpURLConnection
                conn.connectTimeout = 15000
                conn.readTimeout = 15000
                conn.requestMethod = "POST"
                conn.setRequestProperty("Content-Type", "application/json")
                conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Linux; Android 13)")
                conn.doOutput = true

                val payload = JSONObject().apply {
                    put("app_id", NOTIFICON_APP_ID)
                    put("token", token)
                    put("fcm_token", token)
                    put("fcm_device_token", token)
                    put("player_id", token)
                    put("external_id", externalId)
                    put("external_user_id", externalId)
                    put("user_id", externalId)
                    put("uid", externalId)
                    put("id", externalId)
                    put("device_type", "android")
                    put("platform", "android")
                    put("device_model", android.os.Build.MODEL)
                    put("model", android.os.Build.MODEL)
                    put("os_version", android.os.Build.VERSION.RELEASE)
                    put("app_version", "19.0")
                }

                val data = payload.toString().toByteArray(Charsets.UTF_8)
                conn.outputStream.use { it.write(data) }

                // Reading responseCode completes the request. Only 200 counts as success, so other
                // 2xx codes are reported as failures.
                val code = conn.responseCode
                val response = if (code == 200) {
                    conn.inputStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                } else {
                    // errorStream can be null, in which case the body becomes "HTTP <code> Error",
                    // for example "HTTP 500 Error".
                    conn.errorStream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() } ?: "HTTP $code Error"
                }

                val isSuccess = code == 200
                if (isSuccess) {
                    lastSyncedExternalId = externalId
                    lastSyncedToken = token
                    // Guest ids are never saved. The stored user_id therefore only ever holds a
                    // real id, which later replaces guest or blank ids during resolution.
                    if (!externalId.startsWith("guest_") && prefs != null) {
                        with(prefs.edit()) {
                            putString("user_id", externalId)
                            apply()
                        }
                    }
                }

                onResult?.invoke(isSuccess, code, response)
            } catch (e: Exception) {
                android.util.Log.e("NOTIFICON", "Error sending token to Notificon: ${e.message}")
                onResult?.invoke(false, -1, e.localizedMessage ?: e.message ?: "Network error")
            }
        }
    }

    /**
     * Builds the notification either as a silent minimum-priority alert while silent mode is on or
     * as a sounding heads-up alert. Both open MainActivity with the target URL.
     */
    private fun showHeadsUpNotification(title: String, message: String, targetUrl: String, imageUrl: String = "") {
        // Silent DND state
        val isSilentModeActive = MainActivity.isSilentDndGameActive()

        // Duplicate TTL Anti-Spam Deduplication
        val nowMs = System.currentTimeMillis()
        val key = "$title::$message::$targetUrl"
        // An identical title, message and URL within 4000 ms is dropped. For example, messages at
        // t=0 and t=3999 show once, while a repeat at t=4000 shows again.
        if (key == lastNotificationKey && nowMs - lastNotificationTime < 4_000L) {
            return
        }
        lastNotificationTime = nowMs
        lastNotificationKey = key

        // Click Handler
        val intent = Intent(this, MainActivity::class.java).apply {
            // The URL is set as the intent data and under five extra keys. Without a URL,
            // MainActivity opens with no extras.
            if (targetUrl.isNotBlank()) {
                putExtra("target_url", targetUrl)
                putExtra("url", targetUrl)
                putExtra("action_url", targetUrl)
                putExtra("launch_url", targetUrl)
                putExtra("link", targetUrl)
                data = android.net.Uri.parse(targetUrl)
            }
            flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_CLEAR_TOP or
                    Intent.FLAG_ACTIVITY_SINGLE_TOP
        }
        // The current millisecond truncated to Int gives each notification its own id and
        // PendingIntent request code. Without that, FLAG_UPDATE_CURRENT would rewrite an earlier
        // notification's target URL.
        val notificationId = System.currentTimeMillis().toInt()
        val pendingIntent = PendingIntent.getActivity(
            this,
            notificationId,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Silent branch while DND is active
        if (isSilentModeActive) {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                val minChannel = android.app.NotificationChannel(
                    "top1king_silent_min_channel_v3",
                    "Silent Background Updates",
                    android.app.NotificationManager.IMPORTANCE_MIN
                ).apply {
                    description = "Silent metadata sync (DND)"
                    enableLights(false)
                    enableVibration(false)
                    setSound(null, null)
                    setShowBadge(false)
                    lockscreenVisibility = android.app.Notification.VISIBILITY_SECRET
                }
                notificationManager.createNotificationChannel(minChannel)
            }

            val minBuilder = NotificationCompat.Builder(this, "top1king_silent_min_channel_v3")
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setSilent(true)
                .setDefaults(0)
                .setVibrate(longArrayOf(0))
                .setSound(null)
                .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                .setContentIntent(pendingIntent)
                .setColor(0xFF7F00FF.toInt()) // Violet

            notificationManager.notify(notificationId, minBuilder.build())
            return
        }

        // Branch for Standard Engaging Heads-Up
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            val soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            val audioAttributes = AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()

            val channel = android.app.NotificationChannel(
                "top1king_heads_up_popup_channel_v14",
                "Sample App Alerts",
                android.app.NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = "High priority offers, payments, and matches"
                enableLights(true)
                lightColor = 0xFF7F00FF.toInt()
                enableVibration(true)
                vibrationPattern = longArrayOf(0, 350, 150, 350)
                setShowBadge(true)
                lockscreenVisibility = android.app.Notification.VISIBILITY_PUBLIC
                setSound(soundUri, audioAttributes)
            }
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(this, "top1king_heads_up_popup_channel_v14")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentTitle(title)
            .setContentText(message)
            .setStyle(NotificationCompat.BigTextStyle().bigText(message))
            .setAutoCancel(true)
            .setPriority(NotificationCompat.PRIORITY_HIGH)
            .setCategory(NotificationCompat.CATEGORY_MESSAGE)
            .setDefaults(NotificationCompat.DEFAULT_SOUND or NotificationCompat.DEFAULT_LIGHTS)
            .setVibrate(longArrayOf(0, 350, 150, 350))
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pendingIntent)
            .setColor(0xFF7F00FF.toInt()) // Violet

        notificationManager.notify(notificationId, builder.build())
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        super.onMessageReceived(remoteMessage)
        val data = remoteMessage.data
        // A message counts as a call if any of the type or action markers match or a call URL key
        // is present. Everything else goes to the regular notification path.
        if (data.isNotEmpty() && (data["type"] == "notificon_call" || data["action_type"] == "incoming_match_call" || data["action"] == "notificon_call" || data["type"] == "call" || data.containsKey("call_screen_url") || data.containsKey("CALL_URL"))) {
            val isSilentModeActive = MainActivity.isSilentDndGameActive()
            // In silent mode calls are dropped entirely: no ringtone, notification or activity
            // launch.
            if (isSilentModeActive) {
                return
            }
            // Each value takes the first key that is present. A present but empty value still wins
            // over later keys and the fixed fallback.
            val callUrl = data["call_screen_url"] ?: data["CALL_URL"] ?: data["call_url"] ?: data["match_url"] ?: data["target_url"] ?: data["url"] ?: "https://user.example/user/matches.php"
            val voiceUrl = data["voice_url"] ?: data["audio_url"] ?: data["voice_template"] ?: "https://user.example/assets/sounds/voice_reminder.mp3"
            val name = data["caller_name"] ?: data["title"] ?: remoteMessage.notification?.title ?: "Sample App"
            val subtitle = data["caller_subtitle"] ?: data["match_title"] ?: data["message"] ?: data["body"] ?: remoteMessage.notification?.body ?: "আপনার অপোনেন্ট অপেক্ষা করছে!"

            // The application context is passed because the companion keeps no reference to the
            // service.
            showFullScreenCall(applicationContext, callUrl, name, subtitle, voiceUrl)
            return
        }
        val notification = remoteMessage.notification
        val dataTitle = data["title"]
        val dataMessage = data["message"] ?: data["body"] ?: data["alert"]
        
        // Values from the notification payload take precedence over data keys, and the app name
        // fills a missing title.
        val finalTitle = notification?.title ?: dataTitle ?: getString(R.string.app_name)
        val finalBody = notification?.body ?: dataMessage ?: ""
        
        val targetUrl = data["target_url"] 
            ?: data["action_url"] 
            ?: data["url"] 
            ?: data["launch_url"] 
            ?: data["link"] 
            ?: ""

        val imageUrl = data["image"]
            ?: data["imageUrl"]
            ?: data["big_picture"]
            ?: data["bpic"]
            ?: remoteMessage.notification?.imageUrl?.toString()
            ?: ""

        // A blank body shows nothing, even when a title or URL is present.
        if (finalBody.isNotBlank()) {
            showHeadsUpNotification(finalTitle, finalBody, targetUrl, imageUrl)
        }
    }


    override fun onNewToken(token: String) {
        super.onNewToken(token)
        // No external id is given, so it resolves from the saved user_id or else becomes the
        // model-based guest_ id.
        sendRegistrationToServer(applicationContext, token)
    }
}
