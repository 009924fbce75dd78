/*
 * Shows the splash layout, then after the splash_duration resource, in milliseconds, opens
 * MainActivity on the main thread.
 */
package com.galvemex.bcode

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

class SplashActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        val splashDuration = resources.getInteger(R.integer.splash_duration).toLong()
        Handler(Looper.getMainLooper()).postDelayed({
            startActivity(Intent(this, MainActivity::class.java))
            // Finishing the activity keeps Back from returning to the splash.
            finish()
        }, splashDuration)
    }
}
