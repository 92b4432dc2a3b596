package com.ixnonor.crafts.activity

import android.os.Bundle
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import com.ixnonor.crafts.R

/** The main screen; shows the article at "botArticleUrl" when "botArticles" is set. */
class SecondMainActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web)
        val url = intent.getStringExtra("botArticleUrl")
        if (intent.getBooleanExtra("botArticles", false) && url != null) {
            findViewById<WebView>(R.id.webView).loadUrl(url)
        }
    }
}
