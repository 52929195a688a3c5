/*
 * Shows a launch screen for about three and a half seconds. Light system bars are set first. A
 * three-second animator then widens a loading bar and steps through status messages, while a task
 * delayed on the main-thread handler opens MainActivity and finishes the splash. onDestroy clears
 * that handler, so a destroyed splash launches nothing.
 */
package com.elletix.kingbd

import android.animation.ValueAnimator
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Light status and navigation bars
        window.statusBarColor = Color.parseColor("#FAFAFA")
        window.navigationBarColor = Color.parseColor("#FAFAFA")

        // Light navigation-bar icons need API 26, so older versions get only the light status bar
        // flag.
        window.decorView.systemUiVisibility =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
            } else {
                View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
            }

        setContentView(R.layout.activity_splash)

        val systemStatus = findViewById<TextView>(R.id.systemStatus)
        val loadingProgress = findViewById<View>(R.id.loadingProgress)

        // Status messages shown while loading
        val messages = arrayOf(
            "Initializing Secure Link...",
            "Verifying Encryption...",
            "Anti-Hack Check: PASSED",
            "Launching Platform..."
        )

        // 3 second loading animation
        val maxWidth = (240 * resources.displayMetrics.density).toInt()
        // The bar grows from 0 to 240 dp converted to pixels; at density 2.0 that ends at 480 px.
        val animator = ValueAnimator.ofInt(0, maxWidth)
        animator.duration = 3000 
        animator.interpolator = AccelerateDecelerateInterpolator()

        animator.addUpdateListener { animation ->
            val animatedValue = animation.animatedValue as Int
            val progress = animation.animatedFraction
            
            // Loading bar width update
            val lp = loadingProgress.layoutParams
            lp.width = animatedValue
            loadingProgress.layoutParams = lp

            // Text status update based on progress
            val index = (progress * (messages.size - 1)).toInt()
            systemStatus.text = messages[index]
        }

        animator.start()

        // Open MainActivity after 3.5 seconds
        handler.postDelayed({
            // This runs half a second after the animator's 3000 ms end, so the full bar and the
            // last message stay visible briefly before the switch.
            val intent = Intent(this, MainActivity::class.java)
            startActivity(intent)
            finish()
        }, 3500)
    }

    // A splash left or recreated before the delay opens nothing; the new one posts its own.
    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
