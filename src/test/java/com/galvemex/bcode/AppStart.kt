/*
 * Drives one full app start against a running backend and prints what came of it, rather than
 * asserting anything. The steps follow Android's own order: the startup provider, then
 * SplashActivity from the launcher intent, then MainActivity from the intent the splash started,
 * then a reported page load. It then waits, on a real clock, for the unique notification work to
 * finish and for the update modal script to appear. Finally it prints the loaded URL, whether the
 * modal went in, and the titles of any posted notifications.
 */
package com.galvemex.bcode

import android.Manifest
import android.app.NotificationManager
import android.os.Looper
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.time.Duration

/**
 * Starts the app as Android does, with Robolectric as its host, against the backend on
 * localhost:8765 (`./start` runs both). Not a test: `mvn test` leaves it out by its name.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebViewShadow::class])
class AppStart {

    @Test
    fun start() {
        // Sends the app's own log lines to the console, so they appear next to the summary printed
        // at the end.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        // Android starts the manifest's providers before the first activity.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvemex.bcode.androidx-startup")

        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            app.packageManager.getLaunchIntentForPackage(app.packageName)).setup().get()
        // Advances the main looper by the splash duration, so the splash's delayed start of
        // MainActivity runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(splash.resources.getInteger(R.integer.splash_duration).toLong()))

        // Granted before MainActivity is built, as for a user who allowed notifications earlier;
        // this run does not go through launchMain, which would answer the start-up prompt.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Uses the exact intent the splash started, so anything the splash put on it reaches
        // MainActivity.
        val main = Robolectric.buildActivity(MainActivity::class.java, shadowOf(splash).nextStartedActivity).setup().get()
        // Whatever MainActivity loaded on creation; finishPage then reports that same URL as fully
        // loaded.
        val url = shadowOf(main.webView).lastLoadedUrl
        main.finishPage(url)

        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("ImmediateNotificationCheck")
        fun modalInjected() = main.webView.host.scripts.any { "update-modal" in it }
        // waitFor gives up after 15 s and its result is ignored here, so the printout shows
        // whatever state was reached. all() is true on an empty list, so if no work was enqueued
        // only the modal check matters.
        waitFor { work.get().all { it.state.isFinished } && modalInjected() }

        val posted = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        println()
        println("URL loaded: $url")
        println("Update modal injected: ${modalInjected()}")
        println("Notification posted: " + posted.joinToString { it.extras.getString("android.title").toString() }.ifEmpty { "none" })
    }
}
