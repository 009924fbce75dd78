/*
 * Checks that SplashActivity, started from the launcher, starts MainActivity only after the
 * splash_duration delay and finishes itself.
 */
package com.galvemex.bcode

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class SplashActivityTest {

    @Test
    fun splashStartsMainActivityAfterSplashDurationAndFinishes() {
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            .setPackage("com.galvemex.bcode")
        val splash = Robolectric.buildActivity(SplashActivity::class.java, launch).setup().get()
        val duration = splash.resources.getInteger(R.integer.splash_duration).toLong()

        // Before the delay has passed, nothing has started and the splash is still running.
        assertNull(shadowOf(splash).nextStartedActivity)
        assertFalse(splash.isFinishing)

        // Advancing the main looper by the duration runs the delayed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(duration))
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(ComponentName(splash, MainActivity::class.java), started.component)
        assertTrue(splash.isFinishing)
    }
}
