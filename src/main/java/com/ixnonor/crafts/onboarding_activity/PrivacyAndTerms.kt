package com.ixnonor.crafts.onboarding_activity

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixnonor.crafts.R

/** Shows the privacy policy when started with "privacy", else the terms of use. */
class PrivacyAndTerms : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        val text = if (intent.hasExtra("privacy")) R.string.privacy_text else R.string.terms_text
        findViewById<TextView>(R.id.text).setText(text)
    }
}
