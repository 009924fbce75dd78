package com.galvemex.bcode

import android.app.Activity
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.ConsoleMessage
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.JsResult
import android.webkit.PermissionRequest
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.webkit.URLUtil
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.net.toUri
import androidx.documentfile.provider.DocumentFile
import androidx.work.Data
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.common.api.ApiException
import com.google.android.material.card.MaterialCardView
import okhttp3.OkHttpClient
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * Activity principal que maneja la WebView y sus funcionalidades
 */
class MainActivity : AppCompatActivity() {

    // ===== PROPIEDADES Y CONSTANTES =====

    // WebView y vistas principales
    private lateinit var webView: WebView
    private lateinit var uploadProgressBar: ProgressBar
    private val okHttpClient = OkHttpClient()

    // Gestión de popups
    private var popupWebView: WebView? = null
    private var popupContainer: FrameLayout? = null

    // Gestión de archivos
    private var mFilePathCallback: ValueCallback<Array<Uri>>? = null
    private var mCameraPhotoPath: String? = null
    private var currentUrl: String? = null
    // Página que carga la vista principal: el puente JS solo atiende al sitio de la app
    @Volatile private var pageUrl: String? = null

    private var doubleBackToExitPressedOnce = false
    private var downloadDialog: AlertDialog? = null
    private var downloadProgressBar: ProgressBar? = null
    private var downloadTextView: TextView? = null
    private var isDownloading = false

    private var elegantWaitingDialog: AlertDialog? = null

    private var pendingDeepLink: String? = null
    private var isAuthFlowActive = false // Bandera para el flujo de autenticación

    // Manejo de errores
    private var errorDialog: AlertDialog? = null
    private var errorLogs = StringBuffer()
    private var previousErrorHandler: Thread.UncaughtExceptionHandler? = null
    private val TAG = "WebViewApp"

    // Constantes de permisos y códigos de solicitud
    private val DOWNLOAD_PERMISSION_REQUEST_CODE = 1001
    private val FILE_CHOOSER_REQUEST_CODE = 1003
    private val CAMERA_REQUEST_CODE = 1004
    private val MANAGE_STORAGE_REQUEST_CODE = 1002
    private val RC_SIGN_IN = 9001
    private val FOLDER_PICKER_REQUEST_CODE = 1005

    private val AUTH_POPUP_REQUEST_CODE = 2001
    private val authPopupLauncher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
            // El resultado es OK cuando la autenticación fue exitosa
            if (result.resultCode == Activity.RESULT_OK) {
                logEvent("authPopupLauncher: Resultado OK recibido.")
                cancelAuthTimeout()
                hideElegantWaitingDialog()
                authDialog?.dismiss()

                // La actividad de login devuelve la URL de éxito final.
                val successUrl = result.data?.getStringExtra("REDIRECT_URL")
                if (successUrl != null) {
                    logEvent("Resultado de autenticación recibido: $successUrl. ¡Cerrando pop-up y cargando URL!")
                    handleDeepLink(Intent(Intent.ACTION_VIEW, Uri.parse(successUrl)))
                } else {
                    logError("authPopupLauncher: Resultado OK pero la URL de redirección es NULA.")
                    showErrorDialog()
                }
            } else { // Si la actividad de login fue cancelada por el usuario, o falló.
                isAuthFlowActive = false
                val errorDetails = result.data?.getStringExtra("AUTH_ERROR") ?: "La autenticación fue cancelada o falló sin detalles."
                logError("authPopupLauncher: Resultado fue CANCELADO o falló. Razón: $errorDetails")
                showErrorDialog()
                hideElegantWaitingDialog()
                cancelAuthTimeout()
                authDialog?.dismiss()
            }
        }

    // Executor para operaciones en segundo plano
    private val executor: ExecutorService = Executors.newFixedThreadPool(4)
    private val mainHandler = Handler(Looper.getMainLooper())
    private var permissionGrantCallback: (() -> Unit)? = null
    private var authDialog: AlertDialog? = null

    private val backPressedHandler = Handler(Looper.getMainLooper())
    private var authTimeoutHandler: Handler? = null
    private var authTimeoutRunnable: Runnable? = null
    private val AUTH_TIMEOUT_MS :Long = 30000

    // ===== MÉTODOS DEL CICLO DE VIDA =====

    override fun onCreate(savedInstanceState: Bundle?) {
        authTimeoutHandler = Handler(Looper.getMainLooper())
        super.onCreate(savedInstanceState)
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE)

        setupGlobalErrorHandler()
        setContentView(R.layout.activity_main)

        initializeComponents()
        setupWebView()
        initErrorHandler()
        setupNotificationWorker()

        // Al iniciar la app, revisa si se abrió por un Deep Link.
        handleDeepLink(intent)
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // Maneja el caso en que la app ya está abierta y recibe un nuevo Deep Link.
        logEvent("onNewIntent activado. Procesando el intent.")
        handleDeepLink(intent)
    }

    override fun onResume() {
        super.onResume()
        isAuthFlowActive = false // Siempre se apaga la bandera
        authDialog?.dismiss()   // Y se cierra cualquier diálogo de espera
    }

    override fun onDestroy() {
        super.onDestroy()
        cleanupResources()
        cancelAuthTimeout()
        Thread.setDefaultUncaughtExceptionHandler(previousErrorHandler)
    }

    override fun onBackPressed() {
        // Obtenemos el chromeClient para poder verificar y ocultar una vista en pantalla completa
        val webChromeClient = webView.webChromeClient

        // Verificamos si hay una vista personalizada visible usando reflexión
        var isCustomViewVisible = false
        try {
            val mCustomViewField = webChromeClient?.javaClass?.getDeclaredField("mCustomView")
            mCustomViewField?.isAccessible = true
            isCustomViewVisible = (mCustomViewField?.get(webChromeClient) != null)
        } catch (e: NoSuchFieldException) {
            // No hacer nada si la propiedad no se encuentra
        }

        if (isCustomViewVisible) {
            webChromeClient?.onHideCustomView() // Ocultar el video o juego en pantalla completa
        } else if (popupWebView != null && popupWebView!!.canGoBack()) {
            // Si hay un popup de navegación, el botón "atrás" funciona dentro del popup
            popupWebView?.goBack()
        } else if (popupWebView != null) {
            // Si está abierto el popup simple (login), se cierra.
            closePopupWindow()
        } else if (webView.canGoBack()) {
            webView.goBack()
        } else if (doubleBackToExitPressedOnce) {
            super.onBackPressed()
            return
        } else {
            doubleBackToExitPressedOnce = true
            showToast("Pulsa de nuevo para salir")
            backPressedHandler.postDelayed({
                doubleBackToExitPressedOnce = false
            }, 2000)
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            CAMERA_REQUEST_CODE, FILE_CHOOSER_REQUEST_CODE -> {
                if (grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    showToast("Permisos de subida concedidos")
                    permissionGrantCallback?.invoke()
                } else {
                    showToast("Permisos de subida denegados")
                    mFilePathCallback?.onReceiveValue(null)
                    mFilePathCallback = null
                }
                permissionGrantCallback = null
            }
            DOWNLOAD_PERMISSION_REQUEST_CODE -> {
                if (grantResults.isNotEmpty() && grantResults.all { it == PackageManager.PERMISSION_GRANTED }) {
                    permissionGrantCallback?.invoke()
                }
                permissionGrantCallback = null
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FILE_CHOOSER_REQUEST_CODE -> handleFilePickerResult(resultCode, data)
            CAMERA_REQUEST_CODE -> handleCameraResult(resultCode)
            FOLDER_PICKER_REQUEST_CODE -> handleFolderPickerResult(resultCode, data)
            MANAGE_STORAGE_REQUEST_CODE -> {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    if (Environment.isExternalStorageManager()) {
                        showToast("Permiso concedido")
                        permissionGrantCallback?.invoke()
                    } else {
                        showToast("Permiso denegado")
                    }
                    permissionGrantCallback = null
                }
            }
            RC_SIGN_IN -> {
                try {
                    val task = GoogleSignIn.getSignedInAccountFromIntent(data)
                    val account = task.getResult(ApiException::class.java)!!
                    logEvent("Inicio de sesión con Google exitoso para: ${account.email}")
                    showToast("¡Hola, ${account.displayName}!")
                } catch (e: ApiException) {
                    logError("Falló el inicio de sesión con Google", e)
                }
            }
        }
    }

    // ===== INICIALIZACIÓN Y CONFIGURACIÓN =====

    private fun initializeComponents() {
        webView = findViewById(R.id.webView)
        popupContainer = findViewById(R.id.webViewPopupContainer)
        uploadProgressBar = findViewById(R.id.uploadProgressBar)
    }

    private fun setupWebView() {
        configureWebViewSettings()
        configureClipboardPermissions()
        setupWebViewClients()
        setupDownloadListener()
        webView.addJavascriptInterface(JavaScriptInterface(), "Android")
        webView.addJavascriptInterface(ClipboardInterface(), "Clipboard")
        loadInitialUrl()
    }

    private fun configureNewWebView(newWebView: WebView) {
        configureWebViewSettings(newWebView)
        newWebView.webViewClient = createPopupWebViewClient()
        newWebView.webChromeClient = createPopupWebChromeClient()

        newWebView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            handleDownload(url, userAgent, contentDisposition, mimetype)
        }

        newWebView.addJavascriptInterface(JavaScriptInterface(), "Android")
        newWebView.addJavascriptInterface(ClipboardInterface(), "Clipboard")
    }

    private fun configureWebViewSettings() {
        webView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccessFromFileURLs = false
            userAgentString = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Mobile Safari/537.36"
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
            allowUniversalAccessFromFileURLs = false
        }
        CookieManager.getInstance().apply {
            setAcceptCookie(true)
            setAcceptThirdPartyCookies(webView, true)
        }
    }

    private fun configureWebViewSettings(targetWebView: WebView) {
        targetWebView.settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            allowFileAccess = true
            allowContentAccess = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            useWideViewPort = true
            loadWithOverviewMode = true
            cacheMode = WebSettings.LOAD_CACHE_ELSE_NETWORK
            setSupportMultipleWindows(true)
            javaScriptCanOpenWindowsAutomatically = true
            mediaPlaybackRequiresUserGesture = false
            allowFileAccessFromFileURLs = false
            userAgentString = "Mozilla/5.0 (Linux; Android ${Build.VERSION.RELEASE}; ${Build.MODEL}) " +
                    "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/96.0.4664.45 Mobile Safari/537.36"
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            safeBrowsingEnabled = true
            allowUniversalAccessFromFileURLs = false
        }
    }

    private fun checkClipboardPermissions(): Boolean {
        return try {
            val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            clipboard.hasPrimaryClip()
            true
        } catch (e: Exception) {
            logError("Error verificando permisos de portapapeles", e)
            false
        }
    }

    private fun setupWebViewClients() {
        webView.webViewClient = createMainWebViewClient()
        webView.webChromeClient = createWebChromeClient()
    }

    private fun createMainWebViewClient(): WebViewClient {
        return object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                val url = request?.url?.toString()

                // Si hay popup abierto y se navega a otra URL, cerrarlo
                if (popupWebView != null) {
                    closePopupWindow()
                }

                // Sin URL se bloquea la navegación; los blob: los maneja la propia WebView
                if (url == null) return true
                if (url.startsWith("blob:")) return false

                return when {
                    // Gestión de Data URIs
                    url.startsWith("data:") -> {
                        handleDataUriDownload(url)
                        true
                    }

                    isAuthUrl(url) -> {
                        // Las URLs de autenticación se cargan en la propia WebView.
                        false
                    }

                    // Gestión de enlaces PROFUNDOS (Deep Links), por ejemplo, "mi-app://..."
                    // CUALQUIER cosa que no sea http o https intentará abrir otra app
                    !url.startsWith("http://") && !url.startsWith("https://") -> {
                        try {
                            startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                        } catch (e: ActivityNotFoundException) {
                            showToast("❌ No se encontró una aplicación para manejar esta URL.")
                            logError("No se encontró una aplicación para manejar la URL: $url", e)
                        }
                        true
                    }

                    else -> {
                        if (view != null) {
                            view.loadUrl(url)
                        }
                        true
                    }
                }
            }

            override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
                val url = request?.url?.toString() ?: return super.shouldInterceptRequest(view, request)

                // La lógica de proxy opera específicamente sobre peticiones GET
                // que provienen de otros dominios (no de la página principal).
                if (request.method.equals("GET", ignoreCase = true) && url.startsWith("http") && !request.isForMainFrame) {
                    try {
                        // Comprobación de seguridad para asegurarse de que la petición es de otro dominio.
                        // Si currentUrl aún no se ha establecido, lo dejamos pasar.
                        val currentUrlString = this@MainActivity.currentUrl ?: return super.shouldInterceptRequest(view, request)
                        val originHost = URL(currentUrlString).host
                        val requestHost = URL(url).host

                        if (requestHost.endsWith(originHost.substringAfter("www."))) {
                            // Si el dominio es el mismo (o subdominio), no usar proxy, dejar que WebView lo maneje.
                            return super.shouldInterceptRequest(view, request)
                        }

                        // --- FIN DE LA COMPROBACIÓN ---

                        val connection = URL(url).openConnection() as HttpURLConnection
                        request.requestHeaders.forEach { (key, value) ->
                            connection.setRequestProperty(key, value)
                        }

                        var statusCode: Int
                        try {
                            statusCode = connection.responseCode
                        } catch (e: IOException) {
                            return super.shouldInterceptRequest(view, request)
                        }

                        val responseHeaders = mutableMapOf<String, String>()
                        connection.headerFields.forEach { (key, value) ->
                            if (key != null) responseHeaders[key] = value.joinToString(", ")
                        }

                        val origin = request.requestHeaders["Origin"]
                        if (origin != null && isAppSite(origin) && responseHeaders.keys.none { it.equals("Access-Control-Allow-Origin", ignoreCase = true) }) {
                            responseHeaders["Access-Control-Allow-Origin"] = origin
                            responseHeaders["Access-Control-Allow-Credentials"] = "true"
                        }

                        val contentType = connection.contentType
                        val mimeType = contentType?.split(";")?.get(0)
                        val encoding = contentType?.split(";")?.find { it.trim().startsWith("charset=") }?.split("=")?.get(1)?.trim()

                        val stream = if (statusCode in 200..299) {
                            connection.inputStream
                        } else {
                            connection.errorStream
                        }

                        return WebResourceResponse(mimeType, encoding, statusCode, connection.responseMessage, responseHeaders, stream)

                    } catch (e: Exception) {
                        logError("Error interceptando GET para $url", e)
                    }
                }

                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                if (request?.isForMainFrame == true) {
                    val errorMsg = "Error de carga principal: ${error?.description} (${error?.errorCode})"
                    logError(errorMsg)
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                if (request?.isForMainFrame == true && errorResponse != null) {
                    val errorMsg = "Error HTTP en carga principal: ${errorResponse.statusCode}"
                    logError(errorMsg)
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // Se rechazan las conexiones con certificados no válidos.
                handler?.cancel()
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                pageUrl = url
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                currentUrl = url

                // Ocultar splash al terminar la carga principal
                findViewById<View>(R.id.splashScreenImage)?.visibility = View.GONE
                injectPersistentAuthWatcher(view)
                view?.visibility = View.VISIBLE
                injectGeneralFixes(view)

                // Inyectar scripts personalizados
                injectEnhancedClipboardJS()
                checkForUpdates()
                processPendingDeepLink()
            }
        }
    }

    private fun createPopupWebViewClient(): WebViewClient {
        return object : WebViewClient() {

            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                logEvent("PopupWebView está intentando cargar URL: $url")

                // Si la URL de redirección final es capturada...
                if (url.startsWith("com.webviewapp://auth")) {
                    logEvent("¡ÉXITO! URL de redirección capturada. Cerrando popup y recargando la página principal.")

                    // ...recargamos la página principal para que tome la nueva sesión
                    // y cerramos el popup en el hilo principal.
                    mainHandler.post {
                        closePopupWindow()
                        webView.reload()
                        showToast("¡Inicio de sesión completado!")
                    }
                    return true // Mantenemos esta URL fuera del historial del popup.
                }

                // Cualquier otra URL la carga el propio popup.
                logEvent("Dejando que el popup cargue la URL: $url")
                return false // El WebView ejecutará la navegación por nosotros.
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                // Sigue inyectando las mejoras en las páginas de autenticación
                injectGeneralFixes(view)
                injectEnhancedClipboardJS(view)
            }
        }
    }

    private fun createPopupWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            // Vista y callback para manejar la "pantalla completa"
            private var mCustomView: View? = null
            private var mCustomViewCallback: CustomViewCallback? = null

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (mCustomView != null) {
                    // Si ya hay una vista personalizada, no hacemos nada.
                    callback?.onCustomViewHidden()
                    return
                }
                // Guardamos la vista que nos da la WebView
                mCustomView = view
                val decorView = window.decorView as FrameLayout
                // La añadimos al layout de la ventana principal, encima de todo
                decorView.addView(mCustomView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                mCustomViewCallback = callback
            }

            override fun onHideCustomView() {
                if (mCustomView == null) return
                val decorView = window.decorView as FrameLayout
                decorView.removeView(mCustomView)
                mCustomView = null
                mCustomViewCallback?.onCustomViewHidden()
            }
        }
    }

    private fun isAuthUrl(url: String): Boolean {
        val authKeywords = listOf("accounts.google.com", "/login", "/signin", "/auth", "oauth", "sso")
        return authKeywords.any { url.contains(it, ignoreCase = true) }
    }

    private fun createWebChromeClient(): WebChromeClient {
        return object : WebChromeClient() {
            // Vista y callback para manejar la "pantalla completa"
            private var mCustomView: View? = null
            private var mCustomViewCallback: CustomViewCallback? = null

            override fun onCreateWindow(view: WebView, isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message): Boolean {
                logEvent("onCreateWindow: Se ha solicitado una nueva ventana.")

                // Solo se permite un popup a la vez. Si ya hay uno, lo cerramos.
                if (popupWebView != null) {
                    closePopupWindow()
                }

                isAuthFlowActive = true // Activamos la bandera

                // Creamos un nuevo WebView que usaremos para el popup y lo guardamos como popup actual
                val newWebView = WebView(this@MainActivity)
                popupWebView = newWebView

                // Ajustes, clientes del popup, descargas e interfaces JS
                configureNewWebView(newWebView)

                // 1. Limpiamos cualquier vista anterior
                popupContainer?.removeAllViews()
                // 2. Añadimos el nuevo WebView al contenedor
                popupContainer?.addView(newWebView)
                // 3. Mostramos el contenedor completo
                popupContainer?.visibility = View.VISIBLE

                // Le entregamos nuestro nuevo WebView vacío al motor para que lo rellene.
                val transport = resultMsg.obj as WebView.WebViewTransport
                transport.setWebView(newWebView)
                resultMsg.sendToTarget()

                return true
            }

            override fun onJsAlert(view: WebView?, url: String?, message: String?, result: JsResult?): Boolean {
                showToast(message ?: "Alerta desde la página")
                result?.confirm()
                return true
            }

            override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
                if (mCustomView != null) {
                    // Si ya hay una vista personalizada, no hacemos nada.
                    callback?.onCustomViewHidden()
                    return
                }
                // Guardamos la vista que nos da la WebView
                mCustomView = view
                val decorView = window.decorView as FrameLayout
                // La añadimos al layout de la ventana principal, encima de todo
                decorView.addView(mCustomView, FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                ))
                mCustomViewCallback = callback
            }

            override fun onHideCustomView() {
                if (mCustomView == null) return
                val decorView = window.decorView as FrameLayout
                decorView.removeView(mCustomView)
                mCustomView = null
                mCustomViewCallback?.onCustomViewHidden()
            }

            override fun onCloseWindow(window: WebView?) {
                // Si la pestaña que se intenta cerrar es nuestro popup, la cerramos.
                if (window == popupWebView) {
                    closePopupWindow()
                }
            }

            override fun onShowFileChooser(
                webView: WebView?,
                filePathCallback: ValueCallback<Array<Uri>>?,
                fileChooserParams: FileChooserParams?
            ): Boolean = handleFileChooser(filePathCallback, fileChooserParams)

            override fun onPermissionRequest(request: PermissionRequest?) {
                // Cámara y micrófono solo para el sitio de la app
                if (isAppSite(request?.origin?.toString())) request?.grant(request.resources) else request?.deny()
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String?,
                callback: GeolocationPermissions.Callback?
            ) = callback?.invoke(origin, isAppSite(origin), false) ?: Unit

            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                super.onProgressChanged(view, newProgress)
                uploadProgressBar.visibility = if (newProgress < 100) View.VISIBLE else View.GONE
                uploadProgressBar.progress = newProgress
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                consoleMessage?.let {
                    "JS Console: ${it.message()} (${it.sourceId()}:${it.lineNumber()})"
                }
                return true
            }
        }
    }

    private fun handleAuthSuccess(redirectUrl: String) {
        closePopupWindow() // Cierra la ventana emergente

        // Simulamos la apertura de un enlace "mi-app://..." para que la app lo recoja.
        handleDeepLink(Intent(Intent.ACTION_VIEW, redirectUrl.toUri()))
    }

    // ===== GESTIÓN DE DESCARGAS Y ARCHIVOS =====

    /**
     * Maneja todas las descargas con lógica directa y eficiente
     */
    private fun handleDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        runOnUiThread { // Aseguramos que los cambios a la IU se ejecuten en el hilo principal
            try {
                // Log para saber que se inició una descarga
                logEvent("Download requested: ${url.take(50)}...")

                when {
                    // Caso 1: Es una descarga compleja desde un 'blob:'
                    url.startsWith("blob:") -> handleBlobDownload(url, contentDisposition)

                    // Caso 2: Es una descarga simple desde un 'data:'
                    url.startsWith("data:") -> handleDataUriDownload(url)

                    // Caso 3: Es una descarga normal desde 'http' o 'https'
                    else -> {
                        handleNormalDownload(url, userAgent, contentDisposition, mimeType)
                    }
                }
            } catch (e: Exception) {
                handleDownloadError(e)
            }
        }
    }

    private fun setupDownloadListener() {
        webView.setDownloadListener { url, userAgent, contentDisposition, mimetype, _ ->
            handleDownload(url, userAgent, contentDisposition, mimetype)
        }
    }

    // ===== MANEJADORES PRINCIPALES =====

    private fun configureClipboardPermissions() {
        if (!checkClipboardPermissions()) {
            showToast("Permisos de portapapeles limitados")
            logEvent("Permisos de portapapeles insuficientes")
        }
    }

    private fun handleFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        mFilePathCallback?.onReceiveValue(null)
        mFilePathCallback = filePathCallback

        val permissions = mutableListOf(android.Manifest.permission.CAMERA)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            permissions.add(android.Manifest.permission.READ_MEDIA_IMAGES)
            permissions.add(android.Manifest.permission.READ_MEDIA_VIDEO)
        } else {
            permissions.add(android.Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        val permissionsToRequest = permissions.filter {
            ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED
        }.toTypedArray()

        if (permissionsToRequest.isNotEmpty()) {
            permissionGrantCallback = { startFileChooser(fileChooserParams) }
            ActivityCompat.requestPermissions(this, permissionsToRequest, FILE_CHOOSER_REQUEST_CODE)
        } else {
            startFileChooser(fileChooserParams)
        }
        return true
    }

    /**
     * Decide que tipo de selector mostrar (archivos o diálogo de carpeta)
     */
    private fun startFileChooser(fileChooserParams: FileChooserParams?) {
        val isFolderUpload = fileChooserParams?.acceptTypes?.contains("") ?: false

        if (isFolderUpload) {
            // Si la página pide subir una carpeta, mostramos nuestro diálogo personalizado.
            showUploadTypeDialog(fileChooserParams)
        } else {
            // Si no, abrimos el selector de archivos normal.
            openFilePicker(fileChooserParams)
        }
    }


    /**
     * Muestra el diálogo personalizado para elegir entre subir archivos o carpetas (versión directa).
     */
    private fun showUploadTypeDialog(fileChooserParams: FileChooserParams?) {
        // 1. Inflamos directamente el layout desde el archivo XML.
        val inflater = LayoutInflater.from(this)
        val rootView = webView.rootView as ViewGroup // Usamos la vista raíz como padre para la vista del diálogo.
        val dialogView = inflater.inflate(R.layout.dialog_upload_chooser, rootView, false)

        // 2. Creamos el AlertDialog simple
        val dialog = AlertDialog.Builder(this)
            .setView(dialogView)
            .setOnCancelListener {
                // Si el diálogo se cancela, liberamos el callback para que la página sepa que no se eligió nada.
                mFilePathCallback?.onReceiveValue(null)
                mFilePathCallback = null
            }
            .create()

        // 3. Asignamos los listeners a los botones de la vista inflada.
        dialogView.findViewById<View>(R.id.btn_upload_files).setOnClickListener {
            openFilePicker(fileChooserParams) // Abrir selector de archivos normal
            dialog.dismiss()                  // Cerrar nuestro diálogo
        }

        dialogView.findViewById<View>(R.id.btn_upload_folder).setOnClickListener {
            openFolderPicker()  // Abrir selector de carpetas
            dialog.dismiss()    // Cerrar nuestro diálogo
        }

        // 4. Mostramos el diálogo.
        dialog.show()
    }

    /**
     * Abre el selector de archivos de Android para que el usuario elija uno o más archivos.
     * Este es el flujo de subida de archivos normal.
     */
    private fun openFilePicker(fileChooserParams: FileChooserParams?) {
        val contentSelectionIntent = fileChooserParams?.createIntent() ?: Intent(Intent.ACTION_GET_CONTENT)
        if (fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE) {
            contentSelectionIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        }

        val cameraIntent = createCameraIntent()
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf(cameraIntent))
        chooserIntent.putExtra(Intent.EXTRA_TITLE, "Seleccionar archivos") // Título genérico
        startActivityForResult(chooserIntent, FILE_CHOOSER_REQUEST_CODE)
    }


    private fun openFolderPicker() {
        // Este Intent abre el selector de carpetas nativo de Android.
        val intent = Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        startActivityForResult(intent, FOLDER_PICKER_REQUEST_CODE)
    }

    private fun createCameraIntent(): Intent {
        return Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
            val photoFile = try {
                FileUtil.createImageFile(this@MainActivity).also {
                    mCameraPhotoPath = "file:${it.absolutePath}"
                }
            } catch (ex: IOException) {
                logError("Error al crear archivo de imagen", ex)
                null
            }
            photoFile?.let {
                val photoURI = FileProvider.getUriForFile(
                    this@MainActivity,
                    "${packageName}.fileprovider",
                    it
                )
                putExtra(MediaStore.EXTRA_OUTPUT, photoURI)
            }
        }
    }

    private fun handleFilePickerResult(resultCode: Int, data: Intent?) {
        // Verificamos que el resultado fue exitoso y que tenemos el callback para responder a la WebView
        if (resultCode == Activity.RESULT_OK && mFilePathCallback != null) {
            val clipData = data?.clipData
            val dataUri = data?.data
            val cameraPath = mCameraPhotoPath

            var results: Array<Uri>? = null

            if (clipData != null) {
                results = Array(clipData.itemCount) { i -> clipData.getItemAt(i).uri }
            } else if (dataUri != null) {
                results = arrayOf(dataUri)
            } else if (cameraPath != null) {
                results = arrayOf(cameraPath.toUri())
                mCameraPhotoPath = null
            }

            mFilePathCallback?.onReceiveValue(results)
            mFilePathCallback = null
            if (results != null) {
                showToast("${results.size} archivo(s) subido(s) exitosamente")
            }
        } else {
            mFilePathCallback?.onReceiveValue(null)
            mFilePathCallback = null
        }
    }


    /**
     * Procesa el resultado de la cámara.
     * Se ejecuta cuando el usuario ha tomado una foto con la cámara.
     * Recibe el código de resultado de la cámara.
     */
    private fun handleCameraResult(resultCode: Int) {
        if (resultCode == Activity.RESULT_OK) {
            val photoPath = mCameraPhotoPath
            val photoFile = photoPath?.let { File(it.toUri().path!!) }

            if (photoFile?.exists() == true && mFilePathCallback != null) {
                val fileUri = Uri.fromFile(photoFile)
                mFilePathCallback!!.onReceiveValue(arrayOf(fileUri))
            } else {
                mFilePathCallback?.onReceiveValue(null)
            }
        } else {
            mFilePathCallback?.onReceiveValue(null)
        }
        mFilePathCallback = null
    }


    /**
     * Procesa el resultado del selector de carpetas de Android.
     */
    private fun handleFolderPickerResult(resultCode: Int, data: Intent?) {
        val folderUri = data?.data
        if (resultCode == Activity.RESULT_OK && folderUri != null && mFilePathCallback != null) {

            // Damos permiso a la app para que pueda leer el contenido de la carpeta.
            contentResolver.takePersistableUriPermission(folderUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)

            executor.execute {
                try {
                    val rootDirectory = DocumentFile.fromTreeUri(this, folderUri)
                    if (rootDirectory != null && rootDirectory.isDirectory) {
                        val zipFile = createZipFromDirectory(rootDirectory)
                        val zipBase64 = zipFile?.let { fileToBase64(it) }

                        mainHandler.post {
                            if (zipBase64 != null) {
                                injectAndProcessZip(zipBase64)
                            } else {
                                showToast("Error: No se pudo procesar la carpeta.")
                            }
                            mFilePathCallback?.onReceiveValue(null)
                            mFilePathCallback = null
                        }
                    } else {
                        mainHandler.post {
                            mFilePathCallback?.onReceiveValue(null)
                            mFilePathCallback = null
                            showToast("Error: La selección no es una carpeta válida.")
                        }
                    }
                } catch (e: Exception) {
                    logError("Fallo al crear el ZIP desde la carpeta", e)
                    mainHandler.post {
                        mFilePathCallback?.onReceiveValue(null)
                        mFilePathCallback = null
                    }
                }
            }
        } else {
            mFilePathCallback?.onReceiveValue(null)
            mFilePathCallback = null
        }
    }

    /**
     * Convierte un archivo a Base64 (sin saltos de línea) y lo borra después.
     */
    private fun fileToBase64(file: File): String? {
        return try {
            FileInputStream(file).use { fis ->
                Base64.encodeToString(fis.readBytes(), Base64.NO_WRAP)
            }
        } catch (e: IOException) {
            logError("Error convirtiendo archivo a Base64", e)
            null
        } finally {
            file.delete()
        }
    }

    /**
     * Inyecta pako y JSZip en la página y entrega los archivos del ZIP a la web.
     */
    private fun injectAndProcessZip(base64Zip: String) {
        val pakoJs = assets.open("pako.min.js").bufferedReader().use { it.readText() }
        val jszipJs = assets.open("jszip.min.js").bufferedReader().use { it.readText() }

        val script = """
            (function() {
                if (typeof window.pako === 'undefined') {
                    $pakoJs
                }

                if (typeof JSZip === 'undefined') {
                    $jszipJs
                }

                // Función para convertir Base64 a un array de bytes
                function base64ToUint8Array(base64) {
                    var binary_string = window.atob(base64);
                    var len = binary_string.length;
                    var bytes = new Uint8Array(len);
                    for (var i = 0; i < len; i++) {
                        bytes[i] = binary_string.charCodeAt(i);
                    }
                    return bytes;
                }

                try {
                    var zipData  = base64ToUint8Array('$base64Zip');
                    JSZip.loadAsync(zipData).then(function (zip) {
                        const promises = [];
                        const fileList = [];

                        zip.forEach(function (relativePath, zipEntry) {
                            if (!zipEntry.dir) {
                                const promise = zipEntry.async('blob').then(function (blob) {
                                    const fileName = relativePath.split('/').pop();
                                    const file = new File([blob], fileName, { lastModified: zipEntry.date.getTime(), type: blob.type });
                                    Object.defineProperty(file, 'webkitRelativePath', {
                                        value: relativePath
                                    });
                                    fileList.push(file);
                                });
                                promises.push(promise);
                            }
                        });

                        Promise.all(promises).then(function () {
                            if (typeof window.handleFolderImport === 'function') {
                                window.handleFolderImport(fileList);
                            } else {
                                const fileInput = document.querySelector('input[type="file"][webkitdirectory]');
                                if (fileInput && fileInput.onchange) {
                                    fileInput.onchange({ target: { files: fileList } });
                                }
                            }
                        });
                    });
                } catch (e) {
                    console.error('Error al descomprimir o procesar el ZIP inyectado:', e);
                    Android.onBlobError('Error al procesar la carpeta: ' + e.message);
                }
            })();
        """.trimIndent()

        webView.evaluateJavascript(script, null)
        showToast("Procesando carpeta...")
    }

    /**
     * Comprime el contenido de la carpeta elegida en un ZIP dentro de la caché.
     */
    private fun createZipFromDirectory(rootDirectory: DocumentFile): File? {
        val zipFile = File(cacheDir, "import_${System.currentTimeMillis()}.zip")
        return try {
            ZipOutputStream(FileOutputStream(zipFile)).use { zos ->
                addDirectoryToZip(rootDirectory, "", zos)
            }
            zipFile
        } catch (e: IOException) {
            logError("Error creando archivo ZIP", e)
            null
        }
    }

    private fun addDirectoryToZip(directory: DocumentFile, basePath: String, zos: ZipOutputStream) {
        directory.listFiles().forEach { file ->
            val relativePath = if (basePath.isEmpty()) file.name ?: "" else "$basePath/${file.name}"
            if (file.isDirectory) {
                addDirectoryToZip(file, relativePath, zos)
            } else {
                try {
                    zos.putNextEntry(ZipEntry(relativePath))
                    contentResolver.openInputStream(file.uri)?.use { input ->
                        input.copyTo(zos)
                    }
                    zos.closeEntry()
                } catch (e: IOException) {
                    logError("No se pudo añadir el archivo al ZIP: ${file.name}", e)
                }
            }
        }
    }


    /**
     * Cierra la ventana de autenticación, los diálogos de espera y el temporizador de seguridad.
     */
    private fun closePopupWindow() {
        runOnUiThread {
            popupWebView?.let {
                // Detenemos cualquier carga en curso y limpiamos el WebView
                it.stopLoading()
                (it.parent as? ViewGroup)?.removeView(it)
                it.destroy()
            }
            popupWebView = null

            // Ocultamos contenedor
            popupContainer?.visibility = View.GONE

            hideElegantWaitingDialog()
            authDialog?.dismiss()
            cancelAuthTimeout()
            isAuthFlowActive = false

            if (authDialog?.isShowing == true) {
                authDialog?.dismiss()
            }
            cancelAuthTimeout()
        }
    }

    private fun injectPersistentAuthWatcher(view: WebView?) {
        val continuousAuthScript = """
    (function() {
        if (window.authObserver) {
            return;
        }

        const checkLoginState = () => {
            const loggedInSelectors = [
                '[href*="logout"]',          // Enlaces de "Cerrar sesión"
                '#user-profile-icon',        // Un ícono de perfil de usuario
                '.avatar',                   // Clases CSS comunes para avatares
                '[data-user-id]',            // Elementos con un atributo que contenga el ID de usuario
                '[data-testid="profile-menu"]', // Atributos de prueba para menús de usuario
                'a[href*="/profile"]'        // Un enlace al perfil del usuario
            ];

            const isLoggedIn = loggedInSelectors.some(selector => document.querySelector(selector));

            if (isLoggedIn) {
                console.log('PersistentAuthWatcher: ¡Sesión iniciada detectada! Notificando a la app...');
                if (typeof Android !== 'undefined' && typeof Android.onAuthSuccessDetected === 'function') {
                    Android.onAuthSuccessDetected();
                }
                if (window.authObserver) {
                    window.authObserver.disconnect();
                    delete window.authObserver;
                }
            }
        };

        const observer = new MutationObserver(checkLoginState);
        observer.observe(document.body, { childList: true, subtree: true });
        window.authObserver = observer;
        checkLoginState();
        console.log('PersistentAuthWatcher está activo y observando el DOM.');
    })();
    """.trimIndent()
        view?.evaluateJavascript(continuousAuthScript, null)
    }


    private fun handleUrlOverride(request: WebResourceRequest?): Boolean {
        val url = request?.url?.toString() ?: return false
        return when {
            handleExternalLinks(url) -> true
            url.startsWith("intent://") -> {
                try {
                    val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
                    startActivity(intent)
                    true
                } catch (e: Exception) {
                    logError("Error al manejar intent URL", e)
                    false
                }
            }
            else -> false
        }
    }

    private fun handleExternalLinks(url: String): Boolean {
        return when {
            url.startsWith("tel:") -> {
                startActivity(Intent(Intent.ACTION_DIAL, url.toUri()))
                true
            }
            url.startsWith("mailto:") -> {
                startActivity(Intent(Intent.ACTION_SENDTO, url.toUri()))
                true
            }
            url.startsWith("whatsapp:") -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                } catch (e: Exception) {
                    showToast("WhatsApp no instalado")
                }
                true
            }
            url.startsWith("market:") -> {
                try {
                    startActivity(Intent(Intent.ACTION_VIEW, url.toUri()))
                } catch (e: Exception) {
                    showToast("Play Store no disponible")
                }
                true
            }
            else -> false
        }
    }

    private fun handlePageError(request: WebResourceRequest?, error: WebResourceError?) {
        if (request?.isForMainFrame == true) {
            val errorMsg = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                error?.description?.toString() ?: "Error desconocido"
            } else {
                "Error al cargar página" // Mensaje por defecto
            }
            logError("Page load error: $errorMsg")
            showToast(errorMsg)
        }
    }

    // ===== GESTIÓN DE ERRORES Y LOGGING =====

    private fun initErrorHandler() {
        errorLogs = StringBuffer()
        logEvent("Aplicación iniciada")
    }

    private fun setupGlobalErrorHandler() {
        val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()
        previousErrorHandler = defaultHandler
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            logError("Error no capturado en el hilo ${thread.name}", throwable as? Exception)
            defaultHandler?.uncaughtException(thread, throwable)
        }
    }

    private fun logError(message: String, exception: Exception? = null) {
        val timeStamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())

        // Construir la descripción de la excepción de forma segura
        val exceptionDetails = if (exception != null) {
            "Excepción: ${exception.javaClass.simpleName}\nDetalle: ${exception.message}\nTraza: ${Log.getStackTraceString(exception)}"
        } else ""

        val errorEntry = """
            |[ERROR $timeStamp]
            |Mensaje: $message
            |$exceptionDetails
            |--------------------
        """.trimMargin()

        errorLogs.append(errorEntry)
        Log.e(TAG, errorEntry)
    }

    private fun logEvent(message: String) {
        val timeStamp = SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(Date())
        val eventEntry = "[EVENTO $timeStamp] $message\n"
        errorLogs.append(eventEntry)
        Log.d(TAG, eventEntry)
    }

    private fun showErrorDialog() {
        runOnUiThread {
            if (errorDialog?.isShowing == true) return@runOnUiThread

            try {
                val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_errors, null).apply {
                    findViewById<TextView>(R.id.tvErrors).text = errorLogs.toString().trim()

                    findViewById<Button>(R.id.btnCopy).setOnClickListener {
                        copyErrorLogsToClipboard()
                    }

                    findViewById<Button>(R.id.btnClose).setOnClickListener {
                        errorDialog?.dismiss()
                    }
                }

                errorDialog = AlertDialog.Builder(this)
                    .setTitle("Detalles del Error")
                    .setView(dialogView)
                    .setCancelable(false)
                    .create().also {
                        it.show()
                    }

            } catch (e: Exception) {
                Log.e(TAG, "Error al mostrar diálogo de error", e)
            }
        }
    }

    private fun copyErrorLogsToClipboard() {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("Error Logs", errorLogs.toString()))
        showToast("Logs copiados al portapapeles")
    }

    // ===== UTILIDADES =====

    private fun showToast(message: String) {
        runOnUiThread {
            Toast.makeText(this, message, Toast.LENGTH_LONG).show()
        }
    }

    private fun loadInitialUrl() {
        val url = getString(R.string.webview_url)
        if (url.isBlank()) {
            logError("No se configuró URL inicial", IllegalStateException("La URL en strings.xml está vacía."))
            return
        }
        webView.loadUrl(url)
        logEvent("Cargando URL inicial: $url")
    }

    /** Si [url] es del sitio de la app (el host de webview_url, con o sin "www."). */
    private fun isAppSite(url: String?): Boolean {
        val host = url?.let { Uri.parse(it).host?.removePrefix("www.") } ?: return false
        return host == Uri.parse(getString(R.string.webview_url)).host?.removePrefix("www.")
    }

    private fun cleanupResources() {
        // Es buena práctica cerrar cualquier vista en pantalla completa antes de destruir.
        webView.webChromeClient?.onHideCustomView()

        // Detener la ejecución de tareas en segundo plano
        executor.shutdownNow()

        // Destruir WebViews para liberar memoria
        webView.destroy()
        popupWebView?.destroy()
        popupWebView = null
        popupContainer?.removeAllViews() // Limpiamos la vista

        // Cerrar cualquier diálogo que pudiera estar abierto
        errorDialog?.dismiss()
        downloadDialog?.dismiss()

        // Limpiar las cookies al cerrar la Activity
        CookieManager.getInstance().removeAllCookies(null)
    }

    private fun injectGeneralFixes(view: WebView?) {
        val fixesScript = """
            (function() {
                // Polyfill para navigator.share
                if (!navigator.share && typeof Android !== 'undefined') {
                    navigator.share = function(data) {
                        return new Promise((resolve, reject) => {
                            try {
                                // Comprobar si hay archivos para compartir
                                if (data.files && data.files.length > 0) {
                                    const file = data.files[0];
                                    const reader = new FileReader();
                                    reader.onload = function(e) {
                                        // El resultado es un Data URL: "data:mime/type;base64,..."
                                        // Necesitamos extraer la parte base64.
                                        const base64Data = e.target.result.split(',')[1];
                                        Android.shareFile(base64Data, file.name, file.type, data.title || '', data.text || '');
                                        resolve();
                                    };
                                    reader.onerror = function(e) {
                                        console.error('Error al leer el archivo para compartir:', e);
                                        reject(new DOMException('Error al leer el archivo.', 'NotAllowedError'));
                                    };
                                    reader.readAsDataURL(file);
                                } else {
                                    // Si no hay archivos, usar el método de compartir texto
                                    Android.share(data.title || '', data.text || '', data.url || '');
                                    resolve();
                                }
                            } catch (e) {
                                console.error('Error en el polyfill de navigator.share:', e);
                                reject(e);
                            }
                        });
                    };
                    console.log('Polyfill para navigator.share inyectado.');
                }
                // Aquí puedes añadir otros scripts de optimización si los necesitas.
            })();
        """.trimIndent()

        view?.evaluateJavascript(fixesScript, null)
    }


    private fun injectEnhancedClipboardJS(targetWebView: WebView? = webView) {
        // Sustituye navigator.clipboard por la interfaz nativa "Clipboard"
        val jsCode = """
        (function() {
            if (window.Clipboard && typeof window.Clipboard.copyToClipboard === 'function' && typeof window.Clipboard.getClipboardText === 'function') {
                if (!navigator.clipboard) {
                    navigator.clipboard = {};
                }
                navigator.clipboard.writeText = function(text) {
                    return new Promise((resolve, reject) => {
                        try {
                            window.Clipboard.copyToClipboard(text);
                            console.log('Clipboard.writeText: success');
                            resolve();
                        } catch (e) {
                            console.error('Clipboard.writeText: failed', e);
                            reject(e);
                        }
                    });
                };
                navigator.clipboard.readText = function() {
                    return Promise.resolve(window.Clipboard.getClipboardText());
                };
                console.log('Enhanced clipboard functions injected.');
            }
        })();
        """.trimIndent()

        targetWebView?.evaluateJavascript(jsCode, null)
    }

    private fun checkForUpdates() {
        executor.execute {
            try {
                val resourceId = resources.getIdentifier("update_check_url", "string", packageName)
                if (resourceId == 0) {
                    logEvent("La URL de actualización no está configurada. Saltando la comprobación.")
                    return@execute
                }
                val updateUrl = getString(resourceId)

                // Validación primero, para evitar la llamada de red si no hay URL
                if (updateUrl.isBlank() || updateUrl == "URL_DE_ACTUALIZACION_POR_DEFECTO") {
                    return@execute
                }

                val connection = URL(updateUrl).openConnection() as HttpURLConnection

                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                val latestVersion = json.getString("latestVersion")
                val downloadUrl = json.getString("downloadUrl")
                val releaseNotes = json.getJSONArray("releaseNotes")

                if (isNewerVersion(latestVersion, BuildConfig.VERSION_NAME)) {
                    mainHandler.post {
                        showUpdateDialog(latestVersion, downloadUrl, releaseNotes)
                    }
                }

            } catch (e: Exception) {
                logError("Fallo al comprobar actualizaciones", e)
            }
        }
    }

    private fun isNewerVersion(latestVersion: String, currentVersion: String): Boolean {
        val latestParts = latestVersion.split(".").map { it.toInt() }
        val currentParts = currentVersion.split(".").map { it.toInt() }

        val maxLength = maxOf(latestParts.size, currentParts.size)

        for (i in 0 until maxLength) {
            val lp = latestParts.getOrElse(i) { 0 }
            val cp = currentParts.getOrElse(i) { 0 }

            if (lp > cp) return true
            if (lp < cp) return false
        }
        return false
    }

    private fun showUpdateDialog(version: String, downloadUrl: String, releaseNotes: JSONArray) {
        val releaseNotesHtml = StringBuilder()
        for (i in 0 until releaseNotes.length()) {
            releaseNotesHtml.append("<li>${releaseNotes.getString(i)}</li>")
        }

        // Compactamos el HTML en una sola línea para evitar problemas con saltos de línea en JS
        val singleLineHtml = """
        <div id="update-modal" style="position: fixed; inset: 0; z-index: 9999; display: flex; align-items: center; justify-content: center; background-color: rgba(0,0,0,0.8); backdrop-filter: blur(4px);">
            <div style="background: linear-gradient(to bottom right, #1a202c, #2d3748); border-radius: 1rem; box-shadow: 0 25px 50px -12px rgba(0, 0, 0, 0.25); border: 2px solid rgba(128, 90, 213, 0.5); width: 100%; max-width: 28rem; max-height: 95vh; display: flex; flex-direction: column; overflow: hidden; color: white;">
                <div style="padding: 1rem; border-bottom: 1px solid #4a5568; display: flex; align-items: center; justify-content: space-between;">
                    <h3 style="font-size: 1.125rem; font-weight: bold;">¡Actualización Requerida!</h3>
                </div>
                <div style="flex: 1; overflow-y: auto; padding: 1.5rem;">
                    <div style="text-align: center; margin-bottom: 1rem;">
                        <h4 style="font-size: 1.5rem; font-weight: bold; color: #9f7aea;">BCode Pro v$version</h4>
                        <p style="color: #a0aec0; font-size: 0.875rem;">¡Una nueva versión cargada de mejoras te espera!</p>
                    </div>
                    <div style="background-color: rgba(74, 85, 104, 0.5); padding: 1rem; border-radius: 0.5rem; margin-bottom: 1.25rem; border: 1px solid #4a5568;">
                        <h5 style="font-weight: 600; color: #4fd1c5; margin-bottom: 0.75rem; text-align: center;">¿Qué hay de nuevo?</h5>
                        <ul style="list-style: none; padding-left: 0; space-y: 0.5rem; font-size: 0.875rem; color: #cbd5e0;">
                            $releaseNotesHtml
                        </ul>
                    </div>
                    <a href="$downloadUrl" id="download-update-link" style="width: 100%; display: block; text-align: center; padding: 0.75rem 0; background: linear-gradient(to right, #805ad5, #d53f8c); color: white; font-weight: bold; border-radius: 0.5rem; text-decoration: none;">
                        Descargar Actualización
                    </a>
                </div>
            </div>
        </div>
        """.trimIndent().replace("\n", "").replace("'", "\\'") // Eliminamos newlines y escapamos comillas simples para inyectarlo en un literal JS

        val jsCode = """
            (function() {
                var modalContainer = document.createElement('div');
                modalContainer.innerHTML = '$singleLineHtml';
                document.body.appendChild(modalContainer);
                document.getElementById('download-update-link').onclick = function() {
                     modalContainer.remove();
                };
            })();
        """.trimIndent()

        webView.evaluateJavascript(jsCode, null)
    }


    private fun setupNotificationWorker() {
        val notificationUrlResId = resources.getIdentifier("notification_check_url", "string", packageName)
        if (notificationUrlResId == 0) {
            logEvent("URL de notificaciones no encontrada. Saltando la configuración.")
            return
        }
        val notificationUrl = getString(notificationUrlResId)
        if (notificationUrl.isBlank()) {
            logEvent("URL de notificaciones está vacía. Saltando la configuración.")
            return
        }

        requestNotificationPermission {
            logEvent("Permiso concedido. Encolando NotificationWorker para una revisión inmediata.")

            // Revisión única e inmediata de notificaciones.
            val immediateWorkRequest = OneTimeWorkRequest.Builder(NotificationWorker::class.java)
                .setInputData(
                    Data.Builder().putString("url", notificationUrl).build()
                )
                .build()

            // Usamos enqueueUniqueWork para evitar ejecuciones duplicadas
            WorkManager.getInstance(this).enqueueUniqueWork(
                "ImmediateNotificationCheck", // Un nombre único para esta tarea
                ExistingWorkPolicy.KEEP,      // Si ya existe una ejecución pendiente, no hagas nada.
                immediateWorkRequest
            )
        }
    }

    private fun requestNotificationPermission(onGranted: () -> Unit) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            onGranted()
            return
        }

        val permission = android.Manifest.permission.POST_NOTIFICATIONS
        if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
            logEvent("Solicitando permiso de notificaciones (POST_NOTIFICATIONS).")
            permissionGrantCallback = onGranted
            ActivityCompat.requestPermissions(this, arrayOf(permission), DOWNLOAD_PERMISSION_REQUEST_CODE)
        } else {
            onGranted()
        }
    }

    private fun processPendingDeepLink() {
        if (pendingDeepLink != null) {
            logEvent("Procesando Deep Link pendiente: $pendingDeepLink")
            // Carga la URL del deep link en la WebView
            webView.loadUrl(pendingDeepLink!!)
            // Limpia la variable para que no se procese de nuevo
            pendingDeepLink = null
        }
    }

    /**
     * Maneja un Intent para ver si contiene un Deep Link del esquema propio de la app.
     */
    private fun handleDeepLink(intent: Intent?) {
        val data = intent?.dataString
        // Comprobamos si la URL es de nuestro esquema personalizado.
        if (data != null && data.startsWith("com.webviewapp://")) {
            logEvent("Deep Link recibido desde fuera de la app: $data")
            pendingDeepLink = data
            // Si la WebView principal ya cargó, procesamos el deep link de inmediato.
            if (webView.progress == 100) {
                processPendingDeepLink()
            }
            // Limpiamos el intent original para evitar que se procese de nuevo
            // si el usuario gira la pantalla, por ejemplo.
            setIntent(Intent())
        }
    }

    // ===== INTERFACES DE JAVASCRIPT =====

    inner class JavaScriptInterface {

        // Recibe el Data URL de un blob ya convertido en JS.
        @JavascriptInterface
        fun onBlobConverted(dataUri: String, fileName: String) {
            isDownloading = false
            mainHandler.post {
                downloadDialog?.dismiss()
                showToast("Iniciando descarga...")
                handleDataUriDownload(dataUri, fileName)
            }
        }

        // Recibe los errores de conversión de blobs desde JS.
        @JavascriptInterface
        fun onBlobError(message: String) {
            isDownloading = false
            mainHandler.post {
                downloadDialog?.dismiss()
                handleBlobDownloadFailure("Error al procesar el blob desde JS: $message")
            }
        }

        @JavascriptInterface
        fun readFileContent(uriString: String, callbackId: String) {
        }

        @JavascriptInterface
        fun onAuthSuccessDetected() {
            // Esta función es llamada DESDE EL JAVASCRIPT del AuthWatcher.
            logEvent("AuthWatcher JS ha detectado un inicio de sesión exitoso. Cerrando el popup.")

            // Usamos nuestro handler principal para asegurar que el cierre se haga en el hilo de la UI.
            mainHandler.post {
                // closePopupWindow() internamente ya cancela el timeout.
                closePopupWindow()
            }
        }

        @JavascriptInterface
        fun share(title: String, text: String, url: String) {
            if (!isAppSite(pageUrl)) return
            // La lógica de compartir debe ejecutarse en el hilo principal de la UI.
            mainHandler.post {
                // Combinamos el texto y la URL para el intent de compartir.
                val textToShare = buildString {
                    if (text.isNotEmpty()) {
                        append(text)
                    }
                    if (url.isNotEmpty()) {
                        // Añadimos un separador si ya hay un texto.
                        if (isNotEmpty()) {
                            append("\n\n")
                        }
                        append(url)
                    }
                }

                val sendIntent = Intent().apply {
                    action = Intent.ACTION_SEND
                    type = "text/plain" // El tipo de datos a compartir
                    putExtra(Intent.EXTRA_TITLE, title)
                    putExtra(Intent.EXTRA_SUBJECT, title) // Útil para el compartir por email
                    putExtra(Intent.EXTRA_TEXT, textToShare)
                }

                // Creamos y mostramos el diálogo de "Compartir vía..."
                val shareIntent = Intent.createChooser(sendIntent, "Compartir vía")
                startActivity(shareIntent)
                logEvent("Contenido compartido: $title")
            }
        }

        /**
         * Recibe un archivo en Base64 desde JS y lo comparte.
         */
        @JavascriptInterface
        fun shareFile(base64Data: String, fileName: String, mimeType: String, title: String, text: String) {
            if (!isAppSite(pageUrl)) return
            mainHandler.post {
                try {
                    logEvent("Iniciando proceso para compartir archivo: $fileName")

                    // 1. Decodificar el string Base64 de vuelta a un array de bytes.
                    val decodedFile = Base64.decode(base64Data, Base64.DEFAULT)

                    // 2. Guardar los bytes decodificados en un archivo real en la caché de la app.
                    // (Las apps no pueden leer archivos directamente desde las memorias de otras apps)
                    val cachePath = File(cacheDir, "share_cache")
                    cachePath.mkdirs() // Crear el directorio si no existe
                    // Solo el nombre, sin rutas, para no escribir fuera de la caché
                    val file = File(cachePath, File(fileName).name)
                    file.writeBytes(decodedFile)

                    // 3. Generar un Uri seguro usando FileProvider.
                    val fileProviderAuthority = "${applicationContext.packageName}.fileprovider"
                    val fileUri = FileProvider.getUriForFile(
                        this@MainActivity,
                        fileProviderAuthority,
                        file
                    )

                    // 4. Crear el Intent de compartir para el archivo.
                    val sendIntent = Intent().apply {
                        action = Intent.ACTION_SEND
                        putExtra(Intent.EXTRA_SUBJECT, title)
                        putExtra(Intent.EXTRA_TEXT, text)
                        putExtra(Intent.EXTRA_STREAM, fileUri)
                        type = mimeType
                        addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    }

                    // 5. Mostrar el menú para compartir.
                    startActivity(Intent.createChooser(sendIntent, "Compartir archivo vía"))

                } catch (e: Exception) {
                    logError("Error al compartir archivo", e)
                    showToast("No se pudo compartir el archivo.")
                }
            }
        }
    }

    // Interfaz para clipboard
    inner class ClipboardInterface {
        @JavascriptInterface
        fun copyToClipboard(text: String) {
            runOnUiThread {
                try {
                    val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                    val clip = ClipData.newPlainText("Copied text", text)
                    clipboard.setPrimaryClip(clip)
                    showToast("Texto copiado al portapapeles")
                } catch (e: Exception) {
                    logError("Error al copiar al portapapeles", e)
                }
            }
        }

        @JavascriptInterface
        fun getClipboardText(): String {
            if (!isAppSite(pageUrl)) return ""
            return try {
                val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                val clip = clipboard.primaryClip
                if (clip != null && clip.getItemAt(0) != null) {
                    clip.getItemAt(0).text?.toString() ?: ""
                } else ""
            } catch (e: Exception) {
                logError("Error al leer portapapeles", e)
                ""
            }
        }
    }

    // ===== MÉTODOS DE DESCARGA =====

    /**
     * Descarga un 'blob:' convirtiéndolo a Data URL desde JS.
     */
    private fun handleBlobDownload(blobUrl: String, contentDisposition: String) {
        if (!checkDownloadPermission()) {
            requestDownloadPermission { handleBlobDownload(blobUrl, contentDisposition) }
            return
        }
        if (isDownloading) return
        isDownloading = true

        val fileName = FileUtil.getFileNameFromContentDisposition(contentDisposition)
            ?: "bcode_${System.currentTimeMillis()}"
        showDownloadDialog(fileName)

        // Escapamos el nombre para insertarlo en un literal JS entre comillas simples
        val jsFileName = fileName.replace("\\", "\\\\").replace("'", "\\'")
        val jsCode = """
            (function() {
                fetch('$blobUrl')
                    .then(res => res.blob())
                    .then(blob => {
                        const reader = new FileReader();
                        reader.onloadend = () => Android.onBlobConverted(reader.result, '$jsFileName');
                        reader.readAsDataURL(blob);
                    })
                    .catch(e => Android.onBlobError(e.toString()));
            })();
        """.trimIndent()
        webView.evaluateJavascript(jsCode, null)
    }

    private fun handleBlobDownloadFailure(reason: String, exception: Exception? = null) {
        showToast("Fallo en la descarga: ${reason.take(30)}...")
        logError("Fallo al descargar blob: $reason", exception)
        isDownloading = false
    }

    /**
     * Guarda el contenido de un 'data:' en la carpeta de descargas.
     */
    private fun handleDataUriDownload(dataUri: String, fileName: String? = null) {
        try {
            val fileInfo = FileUtil.decodeDataUri(dataUri, fileName)
            val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
            val file = File(downloadsDir, fileInfo.fileName)
            file.writeBytes(fileInfo.data)

            val scanIntent = Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE)
            scanIntent.data = Uri.fromFile(file)
            sendBroadcast(scanIntent)

            showToast("Descarga completada: ${fileInfo.fileName}")
        } catch (e: Exception) {
            showToast("Error al guardar archivo")
            logError("Error en data URI: ${e.message}", e)
        }
    }

    private fun handleNormalDownload(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        if (!checkDownloadPermission()) {
            requestDownloadPermission { downloadFile(url, userAgent, contentDisposition, mimeType) }
        } else {
            downloadFile(url, userAgent, contentDisposition, mimeType)
        }
    }

    /**
     * Encola la descarga en el DownloadManager del sistema.
     */
    private fun downloadFile(url: String, userAgent: String, contentDisposition: String, mimeType: String) {
        try {
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            showToast("⬇️ Descargando: ${fileName.take(20)}...")

            val request = DownloadManager.Request(Uri.parse(url)).apply {
                setMimeType(mimeType)
                addRequestHeader("User-Agent", userAgent)
                addRequestHeader("Referer", webView.url)
                setTitle(fileName)
                setDescription("Descargando $fileName")
                setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
                setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                setAllowedOverMetered(true)
                setAllowedOverRoaming(true)
            }

            val downloadManager = getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
            downloadManager.enqueue(request)
        } catch (e: Exception) {
            logError("Fallo la descarga a traves del DownloadManager", e)
            showToast("No se pudo iniciar la descarga con el gestor del sistema.")
        }
    }

    private fun checkDownloadPermission(): Boolean {
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.POST_NOTIFICATIONS
        } else {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        return ContextCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_GRANTED
    }

    private fun requestDownloadPermission(onGranted: () -> Unit) {
        permissionGrantCallback = onGranted
        val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            android.Manifest.permission.POST_NOTIFICATIONS
        } else {
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
        }
        ActivityCompat.requestPermissions(this, arrayOf(permission), DOWNLOAD_PERMISSION_REQUEST_CODE)
    }

    /**
     * Maneja los errores que pueden ocurrir durante cualquier fase de la descarga
     */
    private fun handleDownloadError(e: Exception) {
        logError("Error general de descarga", e)
        showToast("Error al iniciar la descarga: ${e.message}")
    }

    /**
     * Muestra un diálogo de progreso estilizado para las descargas de tipo Blob
     */
    private fun showDownloadDialog(fileName: String) {
        runOnUiThread {
            if (downloadDialog?.isShowing == true) {
                downloadDialog?.dismiss()
            }

            val dialogView = LayoutInflater.from(this).inflate(R.layout.dialog_download_progress, null)
            dialogView.findViewById<TextView>(R.id.tvDownloadTitle).text = "Descargando: $fileName"
            downloadProgressBar = dialogView.findViewById(R.id.downloadProgressBar)
            downloadTextView = dialogView.findViewById(R.id.tvDownloadProgress)

            downloadProgressBar?.isIndeterminate = true
            downloadTextView?.text = "Procesando..."

            downloadDialog = AlertDialog.Builder(this)
                .setView(dialogView)
                .setCancelable(false)
                .create()

            downloadDialog?.show()
        }
    }

    /**
     * Muestra un diálogo de espera más elegante y con mejor diseño
     */
    private fun showElegantWaitingDialog(message: String = "Por favor espere, estamos trabajando en ello...") {
        runOnUiThread {
            if (elegantWaitingDialog?.isShowing == true) {
                // Si ya hay uno visible, solo actualizamos el mensaje y no creamos otro.
                elegantWaitingDialog?.findViewById<TextView>(android.R.id.message)?.text = message
                return@runOnUiThread
            }

            // --- Creación del diseño (usando código) ---

            // 1. Crear el contenedor principal
            val container = FrameLayout(this)

            // 2. Crear la tarjeta (CardView) que contendrá el contenido
            val cardView = MaterialCardView(this).apply {
                radius = 60f // Más redondeada
                setCardBackgroundColor(Color.parseColor("#2D3748")) // Un gris azulado oscuro
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER
                }
            }

            // 3. Crear el layout interno que organizará el contenido
            val linearLayout = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(80, 60, 80, 60)
                gravity = Gravity.CENTER
            }

            // 4. Crear la barra de progreso animada (spinner)
            val progressBar = ProgressBar(this, null, android.R.attr.progressBarStyle).apply {
                // Color de la barra de progreso
                indeterminateTintList = ColorStateList.valueOf(Color.parseColor("#9F7AEA")) // Morado
            }

            // 5. Añadir el texto del mensaje
            val messageText = TextView(this).apply {
                id = android.R.id.message // Le asignamos un ID para poder actualizarlo después
                text = message
                setTextColor(Color.WHITE)
                textSize = 16f
                setPadding(0, 20, 0, 0)
            }

            // --- Ensamblar todo ---

            // Agregar la barra de progreso y el texto al layout vertical
            linearLayout.addView(progressBar)
            linearLayout.addView(messageText)

            // Agregar el layout interno a la tarjeta
            cardView.addView(linearLayout)

            // Agregar la tarjeta al contenedor principal
            container.addView(cardView)

            // --- Crear y Mostrar el Diálogo ---

            elegantWaitingDialog = AlertDialog.Builder(this)
                .setView(container)
                .create()

            elegantWaitingDialog?.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            elegantWaitingDialog?.show()
        }
    }

    private fun showAuthWaitingDialog() {
        runOnUiThread {
            // Si ya está visible, no hacemos nada para evitar duplicados.
            if (authDialog?.isShowing == true) {
                return@runOnUiThread
            }

            // Construimos la vista directamente en el código.
            val dialogView = LinearLayout(this).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(60, 80, 60, 40)
            }

            // 1. Crear el indicador de progreso.
            val progressBar = ProgressBar(this).apply {
                // Hacemos que el progreso se muestre centrado horizontalmente.
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                }
                layoutParams = params
            }
            dialogView.addView(progressBar)

            // 2. Crear el texto de instrucciones.
            val instructionText = TextView(this).apply {
                text = "\nFinaliza el proceso en la ventana de autenticación para continuar."
                textAlignment = View.TEXT_ALIGNMENT_CENTER
                val params = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    gravity = Gravity.CENTER_HORIZONTAL
                    topMargin = 20
                }
                layoutParams = params
            }
            dialogView.addView(instructionText)


            // Inicializamos la propiedad de la clase con el AlertDialog.
            // El .show() se llama en la última línea.
            authDialog = AlertDialog.Builder(this)
                .setTitle("Autenticación en Progreso")
                .setView(dialogView) // Asignamos la vista que acabamos de crear.
                .setCancelable(false)
                .setNegativeButton("Cancelar") { dialog, _ ->
                    dialog.dismiss()
                    closePopupWindow()
                    cancelAuthTimeout()
                    showToast("Autenticación cancelada por el usuario.")
                    webView.loadUrl(getString(R.string.webview_url))
                }
                .create()

            authDialog?.show()
        }
    }


    /**
     * Inicia un temporizador de seguridad. Si el flujo de autenticación no se completa
     * o se cancela antes de que este temporizador finalice, cerrará todo el proceso.
     */
    private fun startAuthTimeout() {
        cancelAuthTimeout() // Cancela cualquier temporizador anterior por si acaso.

        authTimeoutRunnable = Runnable {
            // Esta acción solo se ejecutará si el temporizador no fue cancelado a tiempo.
            isAuthFlowActive = false
            runOnUiThread {
                authDialog?.dismiss()
                closePopupWindow()
                showToast("La autenticación tardó demasiado. Por favor, inténtalo de nuevo.")
                logEvent("Tiempo de espera de autenticación agotado.")
                // Restaura la página principal a un estado limpio.
                webView.loadUrl(getString(R.string.webview_url))
            }
        }
        authTimeoutHandler?.postDelayed(authTimeoutRunnable!!, AUTH_TIMEOUT_MS)
    }


    private fun cancelAuthTimeout() {
        authTimeoutRunnable?.let {
            isAuthFlowActive = false
            authTimeoutHandler?.removeCallbacks(it)
            authTimeoutRunnable = null
        }
    }


    private fun hideElegantWaitingDialog() {
        runOnUiThread {
            elegantWaitingDialog?.dismiss()
        }
    }
}
