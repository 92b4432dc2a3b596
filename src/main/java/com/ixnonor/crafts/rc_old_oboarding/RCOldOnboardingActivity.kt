package com.ixnonor.crafts.rc_old_oboarding

import android.content.Intent
import android.os.Bundle
import android.speech.RecognizerIntent
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import app.webview.PremiumWebClient
import com.ixnonor.crafts.R

/** Hosts the onboarding page, whose links the premium web client handles. */
class RCOldOnboardingActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val webView = findViewById<WebView>(R.id.webView)
        webView.settings.javaScriptEnabled = true
        val prefs = getSharedPreferences(packageName, MODE_PRIVATE)
        webView.webViewClient = PremiumWebClient(this, this, prefs, intent.getStringExtra("link") ?: "")
        webView.loadUrl("file:///android_asset/onboarding.html")
    }

    /** Opens the system speech input, with the text as its prompt. */
    fun startVoiceInput(text: String) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
            .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            .putExtra(RecognizerIntent.EXTRA_PROMPT, text)
        startActivity(intent)
    }
}
