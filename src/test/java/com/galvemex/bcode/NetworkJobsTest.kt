/*
 * Runs a JDK HttpServer as the app's backend for each test and serves canned answers keyed by
 * request path. It records each request's path and headers after the response is sent, so tests
 * can see what reached the backend and wait for it. The tests cover proxying of cross-origin GETs
 * from the page, the update check that injects a modal, and the notification worker with its
 * stored last-shown id.
 */
package com.galvemex.bcode

import android.Manifest
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.startup.InitializationProvider
import androidx.work.WorkManager
import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList

/** Jobs that reach the app's backend, served by the test on the port that the strings name. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebViewShadow::class])
class NetworkJobsTest {
    /**
     * A canned response. An empty body is sent with no body at all.
     */
    private class Answer(val status: Int, val body: String, val headers: Map<String, String> = emptyMap())

    /**
     * Read on the server's threads while tests change it, hence the concurrent maps.
     */
    private val answers = ConcurrentHashMap<String, Answer>()
    private val received = CopyOnWriteArrayList<Pair<String, Headers>>()
    private lateinit var server: HttpServer

    @Before
    fun startBackend() {
        // Backlog 0 leaves the queue length to the system default.
        server = HttpServer.create(InetSocketAddress(8765), 0)
        server.createContext("/") { exchange ->
            val answer = answers[exchange.requestURI.path] ?: Answer(404, "")
            answer.headers.forEach { (name, value) -> exchange.responseHeaders.add(name, value) }
            val bytes = answer.body.toByteArray()
            // For sendResponseHeaders, -1 means no body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(answer.status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
            // Recorded only after the body is written, so a test that waits on received knows the
            // app has been answered.
            received += exchange.requestURI.path to exchange.requestHeaders
        }
        server.start()
    }

    @After
    fun stopBackend() = server.stop(0)

    @Test
    fun crossOriginGetsAreProxied() {
        answers["/data.json"] = Answer(200, "{\"ok\":true}", mapOf("Content-Type" to "application/json; charset=utf-8", "X-Served" to "yes"))
        answers["/missing.json"] = Answer(404, "gone")
        val activity = launchMain()
        val client = shadowOf(activity.webView).webViewClient
        // By default, a subresource GET from a backend page, with one extra header to check
        // forwarding.
        fun intercept(url: String, method: String = "GET", mainFrame: Boolean = false, origin: String = "http://localhost:8765") =
            client.shouldInterceptRequest(activity.webView, request(url, method, mainFrame, mapOf("Origin" to origin, "X-Asked" to "1")))

        // Before any page has finished loading, nothing is intercepted.
        assertNull("no page yet", intercept("http://127.0.0.1:8765/data.json"))
        activity.finishPage("http://localhost:8765/")

        val response = intercept("http://127.0.0.1:8765/data.json")!!
        assertEquals(200, response.statusCode)
        // The Content-Type "application/json; charset=utf-8" is split into a MIME type and an
        // encoding.
        assertEquals("application/json", response.mimeType)
        assertEquals("utf-8", response.encoding)
        assertEquals("{\"ok\":true}", response.data.bufferedReader().readText())
        // The JDK server normalizes header names to an uppercase first letter and lowercase rest,
        // so "X-Served" arrives as "X-served".
        assertEquals("yes", response.responseHeaders["X-served"])
        // Replies to a backend page get CORS headers that echo its origin and allow credentials. A
        // page from another site gets none.
        assertEquals("http://localhost:8765", response.responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("true", response.responseHeaders["Access-Control-Allow-Credentials"])
        assertNull("no CORS for other sites' pages",
            intercept("http://127.0.0.1:8765/data.json", origin = "https://example.com").responseHeaders["Access-Control-Allow-Origin"])
        assertEquals("1", received.last { it.first == "/data.json" }.second.getFirst("X-Asked"))

        // Error statuses are passed through with their bodies, not replaced.
        val missing = intercept("http://127.0.0.1:8765/missing.json")!!
        assertEquals(404, missing.statusCode)
        assertEquals("gone", missing.data.bufferedReader().readText())

        // Left to the WebView: same-origin requests, main-frame loads and any method other than
        // GET.
        assertNull(intercept("http://localhost:8765/data.json"))
        assertNull(intercept("http://127.0.0.1:8765/data.json", mainFrame = true))
        assertNull(intercept("http://127.0.0.1:8765/data.json", method = "POST"))
    }

    @Test
    fun updateCheckInjectsTheModalOnlyForANewerVersion() {
        answers["/update.json"] = Answer(200,
            """{"latestVersion":"1.0.10","downloadUrl":"http://localhost:8765/app.apk","releaseNotes":["Más rápido","It's fixed"]}""")
        val activity = launchMain()
        activity.finishPage()
        assertTrue(waitFor { activity.webView.host.scripts.any { "update-modal" in it } })
        val modal = activity.webView.host.scripts.single { "update-modal" in it }
        assertTrue(modal.contains("BCode Pro v1.0.10"))
        // The apostrophe in a release note is escaped for the JavaScript string that carries the
        // modal.
        assertTrue(modal.contains("<li>Más rápido</li><li>It\\'s fixed</li>"))
        assertTrue(modal.contains("href=\"http://localhost:8765/app.apk\""))

        // Neither version counts as newer than the installed one, so no modal may appear.
        for (version in listOf("1.0.8", "1.0.7.9")) {
            answers["/update.json"] = Answer(200, """{"latestVersion":"$version","downloadUrl":"x","releaseNotes":[]}""")
            val same = launchMain()
            val asked = received.count { it.first == "/update.json" }
            same.finishPage()
            // Waits until this launch's own request has reached the server.
            assertTrue(waitFor { received.count { it.first == "/update.json" } > asked })
            // Gives the app time to handle the answer, so the missing modal is not just a late
            // one.
            Thread.sleep(300)
            idleMain()
            assertFalse(version, same.webView.host.scripts.any { "update-modal" in it })
        }

        // A body that is not JSON makes the check fail, and the failure is logged under the
        // WebViewApp tag.
        answers["/update.json"] = Answer(200, "not json")
        launchMain().finishPage()
        assertTrue(waitFor {
            ShadowLog.getLogsForTag("WebViewApp").any { "Fallo al comprobar actualizaciones" in it.msg }
        })
    }

    @Test
    fun notificationWorkPostsEachNewNotificationOnce() {
        val app = RuntimeEnvironment.getApplication()
        // Starts the manifest's startup provider, so WorkManager is set up as in the real app
        // before launchMain enqueues work.
        Robolectric.setupContentProvider(InitializationProvider::class.java, "com.galvemex.bcode.androidx-startup")
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        val lastShown = app.getSharedPreferences("NotificationPrefs", Context.MODE_PRIVATE)

        fun runWork(json: String) {
            answers["/notification.json"] = Answer(200, json)
            launchMain()
            // Each launch enqueues the unique check. It must end up as the only entry, in a
            // finished state.
            assertTrue(waitFor {
                WorkManager.getInstance(app).getWorkInfosForUniqueWork("ImmediateNotificationCheck").get()
                    .singleOrNull()?.state?.isFinished == true
            })
        }
        fun notice(id: Int, active: Boolean = true, target: String = "", date: String = "2020-01-01") =
            """{"id":$id,"active":$active,"title":"Aviso $id","message":"Mensaje $id","targetUrl":"$target",""" +
                """"schedule":{"date":"$date","time":"08:30"}}"""

        // A notice with a target URL opens that URL when tapped, and its id becomes lastShownId.
        runWork(notice(5, target = "http://localhost:8765/promo"))
        val posted = notifications.getNotification(5)
        assertEquals("Aviso 5", posted.extras.getString("android.title"))
        assertEquals("Mensaje 5", posted.extras.getString("android.text"))
        val tap = shadowOf(posted.contentIntent).savedIntent
        assertEquals(Intent.ACTION_VIEW, tap.action)
        assertEquals(Uri.parse("http://localhost:8765/promo"), tap.data)
        assertEquals(5, lastShown.getInt("lastShownId", -1))

        // Not posted: an id already shown, an inactive notice, and one scheduled for the future.
        // The stored id stays 5.
        runWork(notice(5))
        runWork(notice(6, active = false))
        runWork(notice(7, date = "2999-01-01"))
        assertEquals(1, notifications.size())
        assertEquals(5, lastShown.getInt("lastShownId", -1))

        // A notice with an empty target opens SplashActivity instead.
        runWork(notice(8))
        val opensApp = shadowOf(notifications.getNotification(8).contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, opensApp.component?.className)
        assertEquals(8, lastShown.getInt("lastShownId", -1))
    }
}
