package com.ixnonor.crafts.camera

import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.ixnonor.crafts.R

/** The live camera screen, opened for the image element in "userElement". */
class GeminiWebActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_text)
        findViewById<TextView>(R.id.text).text = intent.getStringExtra("userElement") ?: ""
    }
}
