package com.galvemex.bcode

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.webkit.ValueCallback
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.core.content.FileProvider
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView

/**
 * The host's part of a WebView that Robolectric leaves out: its load progress (always 0 there)
 * and every script the app runs in the page, not only the last.
 */
@Implements(WebView::class)
class HostWebViewShadow : ShadowWebView() {
    var loadProgress = 0
    val scripts = mutableListOf<String>()

    @Implementation
    protected fun getProgress(): Int = loadProgress

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        scripts += script
        super.evaluateJavascript(script, callback)
    }
}

val WebView.host: HostWebViewShadow get() = Shadow.extract(this)

val MainActivity.webView: WebView get() = findViewById(R.id.webView)

fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

/** Runs the main thread until the app's background work makes [condition] true, for up to 15 s. */
fun waitFor(condition: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + 15_000
    while (!condition() && System.currentTimeMillis() < end) {
        Thread.sleep(20)
        idleMain()
    }
    return condition()
}

/**
 * Starts MainActivity as its launcher or a deep link would. Each test is a new device with new
 * folders, so FileProvider's per-process cache of them starts empty, as in a new process.
 */
fun launchMain(intent: Intent = Intent()): MainActivity {
    (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get().apply {
        // The user dismisses the notification prompt shown at start.
        if (shadowOf(this).lastRequestedPermission != null) answerPermissions(granted = false)
    }
}

/** Answers the app's last permission request as Android's permission dialog does. */
fun MainActivity.answerPermissions(granted: Boolean) {
    val request = shadowOf(this).lastRequestedPermission
    if (granted) shadowOf(application).grantPermissions(*request.requestedPermissions)
    val results = IntArray(request.requestedPermissions.size) {
        if (granted) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
    }
    shadowOf(this).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode, Activity.RESULT_OK,
        Intent().putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
            .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results))
    idleMain()
}

/** Delivers what the WebView reports as a page starts loading. */
fun MainActivity.startPage(url: String) = shadowOf(webView).webViewClient.onPageStarted(webView, url, null)

/** Delivers what the WebView reports once a page has loaded. */
fun MainActivity.finishPage(url: String = getString(R.string.webview_url)) {
    startPage(url)
    webView.host.loadProgress = 100
    shadowOf(webView).webViewClient.onPageFinished(webView, url)
    idleMain()
}

/** A request as the WebView hands it to its client. */
fun request(url: String, method: String = "GET", mainFrame: Boolean = true, headers: Map<String, String> = emptyMap()) =
    object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = method
        override fun getRequestHeaders() = headers
    }
