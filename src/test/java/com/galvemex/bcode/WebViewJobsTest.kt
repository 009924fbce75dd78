/*
 * Drives MainActivity under Robolectric with HostWebViewShadow installed, calling its
 * WebViewClient and WebChromeClient callbacks directly through the WebView shadows. The tests then
 * assert on loaded URLs, view visibility, started intents, toasts and saved files. Popups are
 * opened by handing onCreateWindow a WebViewTransport inside a main-looper Message. Many effects
 * are posted to the main looper, so checks on toasts, popup teardown and downloads come only after
 * idleMain. Each test builds its own activity.
 */
package com.galvemex.bcode

import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.webkit.CookieManager
import android.webkit.PermissionRequest
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebViewShadow::class])
class WebViewJobsTest {

    /**
     * Mimics a page calling window.open with isDialog false and isUserGesture true. After the main
     * looper is idled, transport.webView is the popup the activity put into the transport.
     */
    private fun MainActivity.openPopup(): WebView {
        val transport = webView.WebViewTransport()
        shadowOf(webView).webChromeClient.onCreateWindow(webView, false, true,
            Message.obtain(Handler(Looper.getMainLooper()), 0, transport))
        idleMain()
        return transport.webView
    }

    /**
     * Tests read this container's visibility to tell whether a popup is currently open.
     */
    private val MainActivity.popupContainer: FrameLayout get() = findViewById(R.id.webViewPopupContainer)

    @Test
    fun mainScreenLoadsTheConfiguredUrlWithItsInterfaces() {
        val activity = launchMain()
        val web = shadowOf(activity.webView)
        // The start URL is on localhost port 8765, and the permission checks below compare request
        // origins against this same host.
        assertEquals("http://localhost:8765/", web.lastLoadedUrl)
        assertTrue(web.getJavascriptInterface("Android") is MainActivity.JavaScriptInterface)
        assertTrue(web.getJavascriptInterface("Clipboard") is MainActivity.ClipboardInterface)
        assertTrue(activity.webView.settings.javaScriptEnabled)
        assertTrue(activity.webView.settings.domStorageEnabled)
        // MIXED_CONTENT_NEVER_ALLOW keeps an https page from loading http subresources.
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webView.settings.mixedContentMode)
        assertTrue(CookieManager.getInstance().acceptCookie())
        assertNotNull(web.webViewClient)
        assertNotNull(web.webChromeClient)
        assertNotNull(web.downloadListener)
    }

    @Test
    fun linksAreRouted() {
        val activity = launchMain()
        val client = shadowOf(activity.webView).webViewClient
        val bytes = "hola".toByteArray()
        // NO_WRAP keeps line breaks out of the base64 text, so the URL stays on one line. The
        // client returns true and saves the decoded four bytes under Downloads.
        val data = "data:text/plain;base64," + android.util.Base64.encodeToString(bytes, android.util.Base64.NO_WRAP)

        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request(data)))
        idleMain()
        val downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
        // single() fails unless the Downloads directory holds exactly one file, so this also
        // proves one file was written.
        assertEquals("hola", downloads.listFiles()!!.single().readText())

        // Returning false leaves the load to the WebView itself. lastLoadedUrl still showing the
        // start page proves the client did not call loadUrl for the login or blob URL.
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/login?next=/")))
        assertFalse(client.shouldOverrideUrlLoading(activity.webView, request("blob:http://localhost:8765/1")))
        assertEquals("http://localhost:8765/", shadowOf(activity.webView).lastLoadedUrl)

        // An ordinary https page is claimed by the client and loaded into the same WebView through
        // loadUrl.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/page")))
        assertEquals("https://example.com/page", shadowOf(activity.webView).lastLoadedUrl)

        // A non-web scheme is handed off as an ACTION_VIEW intent carrying the URI unchanged.
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("tel:123")))
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse("tel:123"), view.data)

        // checkActivities(true) makes startActivity throw when no activity resolves the intent,
        // which drives the client into its error toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(client.shouldOverrideUrlLoading(activity.webView, request("nothing-handles-this:x")))
        idleMain()
        assertEquals("❌ No se encontró una aplicación para manejar esta URL.", ShadowToast.getTextOfLatestToast())

        // Navigating the main WebView while a popup is open tears the popup down: its container is
        // hidden and the popup WebView destroyed.
        val popup = activity.openPopup()
        client.shouldOverrideUrlLoading(activity.webView, request("https://example.com/other"))
        idleMain()
        assertEquals(View.GONE, activity.popupContainer.visibility)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }

    @Test
    fun pageFinishedShowsThePageAndInjectsItsScripts() {
        val activity = launchMain()
        // Until the page finishes, the splash image is visible and the WebView is not shown.
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.splashScreenImage).visibility)
        assertFalse(activity.webView.isShown)

        activity.finishPage()

        assertEquals(View.GONE, activity.findViewById<View>(R.id.splashScreenImage).visibility)
        assertEquals(View.VISIBLE, activity.webView.visibility)
        // Each marker string picks out one injected script: an auth watcher, a navigator.share
        // replacement, and a wrapper calling the Clipboard interface.
        val scripts = activity.webView.host.scripts
        assertTrue(scripts.any { "PersistentAuthWatcher" in it })
        assertTrue(scripts.any { "navigator.share = function" in it })
        assertTrue(scripts.any { "window.Clipboard.copyToClipboard(text)" in it })
    }

    @Test
    fun deepLinksLoadOnceThePageHasFinished() {
        // The deep link arrives at launch, yet the first load is still the start URL; the link is
        // loaded only once finishPage has run.
        val controller = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_VIEW, Uri.parse("com.webviewapp://open/item?id=1"))).setup()
        val activity = controller.get()
        assertEquals("http://localhost:8765/", shadowOf(activity.webView).lastLoadedUrl)

        activity.finishPage()
        assertEquals("com.webviewapp://open/item?id=1", shadowOf(activity.webView).lastLoadedUrl)

        // A later deep link through newIntent is loaded at once, because the page has already
        // finished by then.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("com.webviewapp://open/item?id=2")))
        assertEquals("com.webviewapp://open/item?id=2", shadowOf(activity.webView).lastLoadedUrl)
    }

    @Test
    fun popupWindowsOpenAndClose() {
        val activity = launchMain()
        val popup = activity.openPopup()
        // The popup is attached under the popup container, which becomes visible, and gets
        // JavaScript and the same Android interface as the main view.
        assertSame(activity.popupContainer, popup.parent)
        assertEquals(View.VISIBLE, activity.popupContainer.visibility)
        assertTrue(popup.settings.javaScriptEnabled)
        assertTrue(shadowOf(popup).getJavascriptInterface("Android") is MainActivity.JavaScriptInterface)

        val popupClient = shadowOf(popup).webViewClient
        // Ordinary https steps of a sign-in stay in the popup. The app's own scheme ends it: the
        // popup is detached, the container hidden, the main WebView reloaded once and a success
        // toast shown.
        assertFalse(popupClient.shouldOverrideUrlLoading(popup, request("https://accounts.example.com/step")))
        assertTrue(popupClient.shouldOverrideUrlLoading(popup, request("com.webviewapp://auth?code=1")))
        idleMain()
        assertNull(popup.parent)
        assertEquals(View.GONE, activity.popupContainer.visibility)
        assertEquals(1, shadowOf(activity.webView).reloadInvocations)
        assertEquals("¡Inicio de sesión completado!", ShadowToast.getTextOfLatestToast())

        val second = activity.openPopup()
        // A page-side onCloseWindow also destroys the popup.
        shadowOf(activity.webView).webChromeClient.onCloseWindow(second)
        idleMain()
        assertTrue(shadowOf(second).wasDestroyCalled())

        val third = activity.openPopup()
        (shadowOf(activity.webView).getJavascriptInterface("Android") as MainActivity.JavaScriptInterface)
            .onAuthSuccessDetected()
        idleMain()
        assertTrue(shadowOf(third).wasDestroyCalled())
        assertEquals(View.GONE, activity.popupContainer.visibility)
    }

    @Test
    fun pageChromeIsHandled() {
        val activity = launchMain()
        val chrome = shadowOf(activity.webView).webChromeClient

        // Returning true marks the alert as handled, and its text is shown as a toast.
        assertTrue(chrome.onJsAlert(activity.webView, "http://localhost:8765/", "Hola", null))
        idleMain()
        assertEquals("Hola", ShadowToast.getTextOfLatestToast())

        var granted: Array<String>? = null
        var denied = false
        // Each hand-made PermissionRequest records whether grant or deny was called. Camera access
        // is denied for another origin and granted, with the requested resources, for the start
        // page's origin.
        fun askCamera(origin: String) = chrome.onPermissionRequest(object : PermissionRequest() {
            override fun getOrigin() = Uri.parse(origin)
            override fun getResources() = arrayOf(RESOURCE_VIDEO_CAPTURE)
            override fun grant(resources: Array<String>) { granted = resources }
            override fun deny() { denied = true }
        })
        askCamera("https://example.com/")
        assertTrue("other sites are refused", denied)
        assertNull(granted)
        askCamera("http://localhost:8765/")
        assertEquals(listOf(PermissionRequest.RESOURCE_VIDEO_CAPTURE), granted?.toList())
        var allowed: Boolean? = null
        // Geolocation follows the same origin rule: the callback gets false for another site and
        // true for the localhost origin.
        chrome.onGeolocationPermissionsShowPrompt("https://example.com") { _, allow, _ -> allowed = allow }
        assertEquals(false, allowed)
        chrome.onGeolocationPermissionsShowPrompt("http://localhost:8765") { _, allow, _ -> allowed = allow }
        assertEquals(true, allowed)

        val progress = activity.findViewById<ProgressBar>(R.id.uploadProgressBar)
        // Progress below 100 shows the upload bar with that value, while 100 hides it.
        chrome.onProgressChanged(activity.webView, 40)
        assertEquals(View.VISIBLE, progress.visibility)
        assertEquals(40, progress.progress)
        chrome.onProgressChanged(activity.webView, 100)
        assertEquals(View.GONE, progress.visibility)

        val video = View(activity)
        var hidden = false
        // A fullscreen custom view is added to the window's decor view. Hiding it removes the view
        // and calls the callback.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertSame(activity.window.decorView, video.parent)
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertTrue(hidden)
    }

    @Test
    fun backStepsOutOneLayerAtATime() {
        val activity = launchMain()
        val chrome = shadowOf(activity.webView).webChromeClient
        val video = View(activity)
        // The callback is null here, and back still has to remove the view.
        chrome.onShowCustomView(video, null)
        // Back leaves fullscreen first, before touching popups or history.
        activity.onBackPressed()
        assertNull(video.parent)

        val popup = activity.openPopup()
        // With a popup open, back steps through the popup's history while it can and closes the
        // popup once it cannot.
        shadowOf(popup).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(popup).goBackInvocations)
        shadowOf(popup).setCanGoBack(false)
        activity.onBackPressed()
        idleMain()
        assertEquals(View.GONE, activity.popupContainer.visibility)

        // With no popup left, back steps through the main WebView's history.
        shadowOf(activity.webView).setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, shadowOf(activity.webView).goBackInvocations)
        shadowOf(activity.webView).setCanGoBack(false)

        // With no history left, the first press only shows the exit warning and the activity keeps
        // running.
        activity.onBackPressed()
        idleMain()
        assertEquals("Pulsa de nuevo para salir", ShadowToast.getTextOfLatestToast())
        assertFalse(activity.isFinishing)
        // idleFor advances the main looper clock 2 seconds, past the window opened by the first
        // press. Press three therefore counts as a new first press, and press four, with no time
        // passing, finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }
}
