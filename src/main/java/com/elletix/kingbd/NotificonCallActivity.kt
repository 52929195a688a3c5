/*
 * Drives the incoming-call screen from its launching intent's extras. showCall fills the title and
 * subtitle and, when auto_answer is set, answers at once. Both answer and decline first stop
 * ringing and cancel the call notification. Answering plays voice_url through a single MediaPlayer
 * and opens callUrl in MainActivity when playback ends, fails or cannot be set up; declining
 * records the decline and closes the screen.
 */
package com.elletix.kingbd

import android.content.Intent
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NotificationManagerCompat

/**
 * The call screen, shown over the lock screen (see the manifest). Answering plays the voice at
 * voice_url and then opens the call URL in MainActivity; declining starts the decline window.
 */
class NotificonCallActivity : AppCompatActivity() {

    private var voicePlayer: MediaPlayer? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.notif_incoming_call)
        findViewById<View>(R.id.btnCallAnswer).setOnClickListener { answer() }
        findViewById<View>(R.id.btnCallDecline).setOnClickListener { decline() }
        showCall()
    }

    // A new call that reaches the open screen (SINGLE_TOP) replaces the one shown.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // setIntent must come before showCall, since showCall and callUrl read the activity's
        // intent; without it the old call's extras would be shown and answered.
        setIntent(intent)
        showCall()
    }

    override fun onDestroy() {
        voicePlayer?.release()
        voicePlayer = null
        super.onDestroy()
    }

    private val callUrl: String get() = intent.getStringExtra("call_url") ?: ""

    private fun showCall() {
        findViewById<TextView>(R.id.tvCallTitle).text = intent.getStringExtra("caller_name")
        findViewById<TextView>(R.id.tvCallSubtitle).text = intent.getStringExtra("match_title")
        if (intent.getBooleanExtra("auto_answer", false)) answer()
    }

    private fun endCall() {
        CallRingtoneHelper.stopRinging()
        NotificationManagerCompat.from(this).cancel(MyFirebaseService.CALL_NOTIFICATION_ID)
    }

    private fun answer() {
        endCall()
        // Releases a player left from an earlier answer so only one voice plays.
        voicePlayer?.release()
        voicePlayer = try {
            MediaPlayer().apply {
                setAudioAttributes(AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).build())
                setDataSource(intent.getStringExtra("voice_url") ?: "")
                setOnPreparedListener { it.start() }
                setOnCompletionListener { openMatch() }
                // Returning true marks the error as handled, so the completion listener is not
                // also called and openMatch runs once.
                setOnErrorListener { _, _, _ -> openMatch(); true }
                prepareAsync()
            }
        } catch (e: Exception) {
            // If building the player throws, the URL opens at once and no player is kept.
            openMatch()
            null
        }
    }

    private fun openMatch() {
        startActivity(Intent(this, MainActivity::class.java).putExtra("target_url", callUrl))
        finish()
    }

    private fun decline() {
        endCall()
        MyFirebaseService.recordCallDeclined(callUrl)
        finish()
    }
}
