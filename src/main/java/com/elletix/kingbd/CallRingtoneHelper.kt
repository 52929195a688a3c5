/*
 * Keeps one ring for an incoming call in process-wide state that the call screen and the decline
 * receiver stop. startRinging first clears any earlier ring and its timer, plays the default
 * ringtone and, if vibrate is set, a repeating vibration, then posts stopRinging on the main
 * looper after the given seconds. stopRinging cancels that timer and stops and drops both, so
 * calling it with nothing ringing, or twice, does nothing more.
 */
package com.elletix.kingbd

import android.content.Context
import android.media.AudioAttributes
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * Rings for an incoming call: the default ringtone in a loop and, when asked, the call vibration
 * pattern. Ringing stops by itself after the given seconds; a new call replaces the one ringing.
 */
object CallRingtoneHelper {

    /**
     * Durations in milliseconds that alternate off and on, starting with off: three one-second
     * buzzes with half-second gaps. Repeat index 0 loops the pattern until cancel.
     */
    private val vibrationPattern = longArrayOf(0, 1000, 500, 1000, 500, 1000)
    private val handler = Handler(Looper.getMainLooper())
    private val stopRunnable = Runnable { stopRinging() }
    private var ringtone: Ringtone? = null
    private var vibrator: Vibrator? = null

    @Suppress("UNUSED_PARAMETER")
    fun startRinging(context: Context, seconds: Int, callerName: String, subtitle: String, callUrl: String, vibrate: Boolean) {
        stopRinging()
        val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
        ringtone = RingtoneManager.getRingtone(context, uri)?.apply {
            audioAttributes = AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .build()
            // Ringtone looping exists only from API 28, so the loop is set only there.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) isLooping = true
            play()
        }
        if (vibrate) {
            vibrator = (context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator).apply {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    vibrate(VibrationEffect.createWaveform(vibrationPattern, 0))
                } else {
                    @Suppress("DEPRECATION")
                    vibrate(vibrationPattern, 0)
                }
            }
        }
        // Int seconds times a Long gives Long milliseconds, so there is no Int overflow; for
        // example, 30 becomes 30000.
        handler.postDelayed(stopRunnable, seconds * 1000L)
    }

    fun stopRinging() {
        handler.removeCallbacks(stopRunnable)
        ringtone?.stop()
        ringtone = null
        vibrator?.cancel()
        vibrator = null
    }
}
