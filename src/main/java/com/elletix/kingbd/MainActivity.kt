package com.elletix.kingbd

import android.annotation.SuppressLint
import android.content.Intent
import android.os.Bundle
import android.webkit.JavascriptInterface
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import java.lang.ref.WeakReference

/**
 * The main screen: a WebView that fills the screen and loads the URL it is handed, from the splash,
 * a tapped notification or an answered call. The page switches silent mode through the JavaScript
 * interface "Android".
 */
class MainActivity : AppCompatActivity() {

    companion object {
        const val HOME_URL = "https://user.example/"

        /** The live screen, read by MyFirebaseService to open the call screen from it. */
        var currentActivity: WeakReference<MainActivity>? = null

        @Volatile
        private var silentDndGameActive = false

        fun isSilentDndGameActive(): Boolean = silentDndGameActive
    }

    private lateinit var webView: WebView

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        currentActivity = WeakReference(this)

        webView = WebView(this)
        webView.settings.javaScriptEnabled = true
        webView.settings.domStorageEnabled = true
        // Links open inside the WebView, not in a browser.
        webView.webViewClient = WebViewClient()
        webView.addJavascriptInterface(SilentModeBridge(), "Android")
        setContentView(webView)

        webView.loadUrl(urlOf(intent))
    }

    // A tapped notification reaches the open screen here (CLEAR_TOP and SINGLE_TOP).
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        webView.loadUrl(urlOf(intent))
    }

    override fun onDestroy() {
        if (currentActivity?.get() === this) currentActivity = null
        super.onDestroy()
    }

    private fun urlOf(intent: Intent): String =
        listOf("target_url", "url", "action_url", "launch_url", "link")
            .firstNotNullOfOrNull(intent::getStringExtra)
            ?: intent.dataString
            ?: HOME_URL

    private class SilentModeBridge {
        @JavascriptInterface
        fun setSilentDndGameActive(active: Boolean) {
            silentDndGameActive = active
        }
    }
}
