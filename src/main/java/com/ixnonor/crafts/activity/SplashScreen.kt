package com.ixnonor.crafts.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.ixnonor.crafts.R
import com.ixnonor.crafts.rc_old_oboarding.RCOldOnboardingActivity

/** The launcher: onboarding until "appOpened" is set, then the main screen, with its extras passed on. */
class SplashScreen : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        val appOpened = getSharedPreferences(packageName, MODE_PRIVATE).getBoolean("appOpened", false)
        val next = if (appOpened) SecondMainActivity::class.java else RCOldOnboardingActivity::class.java
        startActivity(Intent(this, next).apply { intent.extras?.let { putExtras(it) } })
        finish()
    }
}
