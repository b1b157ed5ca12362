package com.evdabex.config

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.camera.view.PreviewView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import org.json.JSONObject

import app.pdf.PdfActionTask
import app.pdf.PdfView
import app.pdf.ReaderOptions

/**
 * Single WebView activity driven by the app's display configuration.
 */
class WebViewActivity : ComponentActivity() {

    lateinit var adMobBridge: AdMobBridge
    lateinit var androidApi: AndroidAPI
    var assetLoader: WebViewAssetLoader? = null
    private lateinit var cameraExecutor: ExecutorService
    lateinit var displayConfig: DisplayConfig
    private lateinit var downloadListener: DownloadListener
    lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    private var launchDeepLink: String? = null
    private lateinit var mainChromeClient: WebChromeClient
    lateinit var mainWebViewClient: WebViewClient
    private var navBarScrim: View? = null
    private var pdfDocument: PdfView? = null
    private lateinit var previewView: PreviewView
    lateinit var progressBar: ProgressBar
    private lateinit var splashView: ImageView
    private var statusBarScrim: View? = null
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var toolbar: View
    private lateinit var toolbarTitle: TextView
    private lateinit var webView: WebView
    private val pullRefreshGuard = PullRefreshGuard()
    private var configuredOrientation = -1

    // Emits named events with a JSON payload
    private val jsEventEmitter: (String, JSONObject) -> Unit =
        WebViewScrollCallback(this)

    // Cached user agent string
    private var cachedUserAgent: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // ── Theme from config
        displayConfig = readDisplayConfig()
        
        // Only apply an explicit theme for the known color modes.
        val isDark = displayConfig.colorMode == "dark"
        val isLight = displayConfig.colorMode == "light"
        if (isDark || isLight) {
            val themeId = if (isDark) R.style.Theme_HTMLTemplate_Dark else R.style.Theme_HTMLTemplate_Light
            setTheme(themeId)
        }
        super.onCreate(savedInstanceState)

        actionBar?.hide()

        enableEdgeToEdge()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isNavigationBarContrastEnforced = false
        }

        cameraExecutor = Executors.newSingleThreadExecutor()

        // Loop protection check off the main thread
        Thread {
            if (Loop.checkForDetection(this)) {
                Loop.showErrorAlert(this)
            }
        }.start()

        // Initialize ActivityResultLauncher
        fileChooserLauncher = registerForActivityResult(
            androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult()
        ) { result: ActivityResult ->
            val uris = PdfActivity.filterPdfUris(
                WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data)
            )
            if (uris.isNotEmpty()) {
                PdfActivity.open(this, uris[0])
                fileChooserCallback?.onReceiveValue(null)
            } else {
                fileChooserCallback?.onReceiveValue(
                    WebChromeClient.FileChooserParams.parseResult(result.resultCode, result.data),
                )
            }
            fileChooserCallback = null
        }

        if (intent?.action == Intent.ACTION_VIEW &&
            (intent.type == "application/pdf" || PdfActivity.isPdf(intent.data))
        ) {
            intent.data?.let { PdfActivity.open(this, it) }
        }

        // ── Orientation
        val orientation = when (displayConfig.orientation) {
            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "auto" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR
            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        }
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestedOrientation = orientation
        }

        // Remember the configured orientation.
        configuredOrientation = orientation

        if (displayConfig.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // ── Cutout mode (config: showCameraCutout), only when the action bar is hidden
        val cutoutEnabled = !displayConfig.showActionBar && displayConfig.showCameraCutout
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // API 30+: ALWAYS or DEFAULT
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = if (cutoutEnabled)
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_ALWAYS
                else
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // API 28-29: SHORT_EDGES or DEFAULT
            window.attributes = window.attributes.apply {
                layoutInDisplayCutoutMode = if (cutoutEnabled)
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                else
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_DEFAULT
            }
        }
        // Draw behind the system bars on all API levels
        WindowCompat.setDecorFitsSystemWindows(window, false)

        setContentView(R.layout.activity_webview)

        // ── Toolbar visibility / title / colors from config
        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = findViewById(R.id.toolbar_title)
        if (displayConfig.showActionBar) {
            toolbar.visibility = View.VISIBLE
            toolbar.layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT
            toolbarTitle.text = applicationInfo.loadLabel(packageManager)
            applyPrimaryColor(displayConfig.primaryColor, true)
        } else {
            toolbar.visibility = View.GONE
            toolbar.layoutParams.height = 0
            toolbar.setPadding(0, 0, 0, 0)
        }

        // ── Update system bar appearance based on the current night mode
        val isNightMode = (resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES
        updateSystemBarsAppearance(isNightMode)

        val rootLayout: FrameLayout = findViewById(R.id.root_layout)
        val mainContent: LinearLayout = findViewById(R.id.main_content_container)
        statusBarScrim = findViewById(R.id.status_bar_scrim)
        navBarScrim = findViewById(R.id.nav_bar_scrim)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        webView = findViewById(R.id.webview)

        // Paint the real WebView background from the active light/dark mode.
        updateWebBackgroundColor(isNightMode)
        progressBar = findViewById(R.id.progress_bar)
        splashView = findViewById(R.id.splash_view)
        previewView = findViewById(R.id.preview_view)
        
        // ── Watermark
        val watermarkView = findViewById<TextView>(R.id.watermark_view)
        watermarkView.visibility = if (displayConfig.showWatermark) View.VISIBLE else View.GONE

        try {
            val customFont = ResourcesCompat.getFont(this, R.font.watermark_font)
            if (customFont != null) {
                watermarkView.typeface = customFont
            }
        } catch (_: Exception) { }

        // ── Pull-to-refresh: only for URL mode, only if config enables; else disabled
        if (displayConfig.mode == "url" && displayConfig.pullToRefresh) {
            swipeRefreshLayout.isEnabled = true
            swipeRefreshLayout.setOnRefreshListener(WebViewRefreshCallback(this))
            swipeRefreshLayout.setOnChildScrollUpCallback(WebViewScrollCallback(this))
        } else {
            swipeRefreshLayout.isEnabled = false
        }

        // Initialize AdMob Bridge
        adMobBridge = AdMobBridge(this, displayConfig, jsEventEmitter)

        // ── JS Bridge
        androidApi = AndroidAPI(this, displayConfig.isPro, adMobBridge)

        ViewCompat.setOnApplyWindowInsetsListener(rootLayout) { root, windowInsets ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars())
            val camera = windowInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
            
            // Cutout padding on the root layout if configured
            if (displayConfig.showCameraCutout) {
                root.setPadding(camera.left, camera.top, camera.right, camera.bottom)
            } else {
                root.setPadding(0, 0, 0, 0)
            }

            // Push content below the status bar (unless the toolbar is shown) and above the nav bar
            val contentContainer = root.findViewById<LinearLayout>(R.id.main_content_container)
            val marginParams = contentContainer.layoutParams as ViewGroup.MarginLayoutParams
            marginParams.topMargin = if (displayConfig.showActionBar) 0 else insets.top
            marginParams.bottomMargin = insets.bottom
            contentContainer.layoutParams = marginParams

            windowInsets
        }
        // Re-dispatch insets once the root layout is laid out
        rootLayout.post {
            rootLayout.requestApplyInsets()
        }
        // Back navigation
        onBackPressedDispatcher.addCallback(this) {
            if (pdfDocument != null) {
                pdfDocument!!.handleBackPress()
                return@addCallback
            }
            if (webView.canGoBack()) webView.goBack()
            else finish()
        }

        // ── WebView settings (from config)
        val ws: WebViewSettings = displayConfig.webViewSettings
        val settings = webView.settings
        settings.javaScriptEnabled = ws.javaScriptEnabled
        settings.domStorageEnabled = ws.domStorageEnabled
        settings.databaseEnabled = ws.domStorageEnabled
        val localMode = displayConfig.mode != "url"
        // URL mode behaves like a normal website: no local file/content access.
        settings.allowFileAccess = localMode && ws.allowFileAccess
        settings.allowContentAccess = localMode && ws.allowContentAccess
        @Suppress("DEPRECATION")
        run {
            settings.allowUniversalAccessFromFileURLs = localMode && ws.allowUniversalAccessFromFileURLs
            settings.allowFileAccessFromFileURLs = localMode && ws.allowFileAccessFromFileURLs
        }
        settings.useWideViewPort = ws.useWideViewPort
        settings.loadWithOverviewMode = ws.loadWithOverviewMode
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.mediaPlaybackRequiresUserGesture = false
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)

        // Desktop mode replaces the Android WebView identifier with a normal Chrome desktop UA.
        if (displayConfig.desktopMode) {
            val currentUa = settings.userAgentString.orEmpty()
            val cleanedUa = currentUa
                .replace("Mobile", "")
                .replace("Android", "")
                .replace("; wv", "")
                .trim()

            settings.userAgentString = if (cleanedUa.isBlank() || cleanedUa.contains("Linux; ;")) {
                "Mozilla/5.0 (X11; Linux x86_64) " +
                        "AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/124.0.0.0 Safari/537.36"
            } else {
                cleanedUa
            }

            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
        }

        settings.setSupportZoom(ws.builtInZoomControls)
        settings.builtInZoomControls = ws.builtInZoomControls
        settings.displayZoomControls = ws.displayZoomControls
        settings.cacheMode = ws.cacheMode
        // Mixed content: allow HTTP subresources inside HTTPS pages.
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        if (!ws.userAgent.isNullOrBlank()) settings.userAgentString = ws.userAgent
        if (ws.textZoom != 100) settings.textZoom = ws.textZoom

        val locationPermissionDeclared = isLocationPermissionDeclared()
        settings.setGeolocationEnabled(ws.geolocationEnabled || locationPermissionDeclared)

        applyDarkMode((resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)

        // Cache user agent once
        cachedUserAgent = webView.settings.userAgentString ?: ""

        // Cleartext interceptor script at document start
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                // Prefer '*' so framed sub-origins also get the shim,
                // but fall back to the asset origin if the wildcard is rejected.
                WebViewCompat.addDocumentStartJavaScript(webView, CLEARTEXT_INTERCEPTOR_SCRIPT, setOf("*"))
            } catch (e: Exception) {
                android.util.Log.w("WebViewActivity", "addDocumentStartJavaScript broad origins failed: ${e.message}")
                try {
                    WebViewCompat.addDocumentStartJavaScript(
                        webView,
                        CLEARTEXT_INTERCEPTOR_SCRIPT,
                        setOf("https://appassets.androidplatform.net")
                    )
                } catch (e2: Exception) {
                    android.util.Log.w("WebViewActivity", "addDocumentStartJavaScript fallback failed: ${e2.message}")
                }
            }
        }

        // Accept first- and third-party cookies
        try {
            CookieManager.getInstance().apply {
                setAcceptCookie(true)
                setAcceptThirdPartyCookies(webView, true)
            }
        } catch (e: Exception) {
        }

        // Only set up AssetLoader for local content
        if (localMode) {
            assetLoader = WebViewAssetLoader.Builder()
                .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(this))
                .build()
        }

        // ── JS Bridge registration
        webView.addJavascriptInterface(androidApi, "AndroidAPI")
        webView.addJavascriptInterface(WebCompatBridge(), "HtmlToApkWebCompat")

        val pullRefreshGuardEnabled = displayConfig.mode == "url" && displayConfig.pullToRefresh
        if (pullRefreshGuardEnabled) {
            webView.addJavascriptInterface(pullRefreshGuard, "HtmlToApkPullRefresh")
        }

        // Document-start scripts are registered before the first page load.
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                WebViewCompat.addDocumentStartJavaScript(webView, DOWNLOAD_INTERCEPTOR_SCRIPT, setOf("*"))
                WebViewCompat.addDocumentStartJavaScript(webView, "window.print = function() { AndroidAPI.printPage(); };", setOf("*"))
                WebViewCompat.addDocumentStartJavaScript(webView, WEB_API_SHIM_SCRIPT, setOf("*"))

                // Pull-to-refresh guard script, only when the guard bridge is registered
                if (pullRefreshGuardEnabled) {
                    WebViewCompat.addDocumentStartJavaScript(webView, PULL_REFRESH_GUARD_SCRIPT, setOf("*"))
                }
            } catch (e: Exception) {
                // Keep app running
                android.util.Log.w("WebViewActivity", "Failed to add document start script: ${e.message}")
            }
        }

        mainWebViewClient = MainWebViewClient(this, displayConfig.mode == "url", localMode)
        webView.webViewClient = mainWebViewClient
        mainChromeClient = MainChromeClient(this, displayConfig.mode == "url", ws)
        webView.webChromeClient = mainChromeClient

        // Download support
        downloadListener = DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            onDownloadStart(
                this,
                url,
                userAgent,
                contentDisposition,
                mimetype,
                contentLength,
            )
        }
        webView.setDownloadListener(downloadListener)

        // ── Splash screen: logo + background from config
        setupSplash()

        // ── Initial page load
        val startUrl = if (displayConfig.mode == "url") displayConfig.url else "https://appassets.androidplatform.net/assets/www/index.html"
        if (displayConfig.mode == "url" && displayConfig.noInternetDialog) {
            if (!isNetworkConnected()) showNoInternetDialog()
        }
        if (displayConfig.mode == "pdf") {
            // Make sure pull-to-refresh doesn't interfere
            swipeRefreshLayout.isEnabled = false

            // Build PdfViewer reader options from config so user choices flow through.
            val pdfCfgJson = displayConfig.pdfReaderJson?.takeIf { it.isNotBlank() }
            val pdfCfg = pdfCfgJson?.let { runCatching { JSONObject(it) }.getOrNull() }
            val pdfPrimary = runCatching {
                android.graphics.Color.parseColor(displayConfig.primaryColor)
            }.getOrDefault(0xFF2196F3.toInt())
            val pdfReaderOpts = if (pdfCfg == null) {
                ReaderOptions(
                    scrollMode = "vertical",
                    nightMode = "off",
                    themeScheme = displayConfig.colorMode,
                    rememberPage = true,
                    showToolbar = true,
                    showPageIndicator = true,
                    fastScroll = true,
                    zoomEnabled = true,
                    bookmarks = true,
                    allowExport = false,
                    startPage = 1,
                    primaryColor = pdfPrimary,
                    appName = applicationInfo.loadLabel(packageManager).toString(),
                )
            } else {
                ReaderOptions(
                    scrollMode = if (pdfCfg.optString("scrollMode") == "horizontal") "horizontal" else "vertical",
                    nightMode = pdfCfg.optString("nightMode").let { if (it == "on" || it == "system") it else "off" },
                    themeScheme = displayConfig.colorMode,
                    rememberPage = pdfCfg.optBoolean("rememberPage", true),
                    showToolbar = pdfCfg.optBoolean("showToolbar", true),
                    showPageIndicator = pdfCfg.optBoolean("showPageIndicator", true),
                    fastScroll = pdfCfg.optBoolean("fastScroll", true),
                    zoomEnabled = pdfCfg.optBoolean("zoomEnabled", true),
                    bookmarks = pdfCfg.optBoolean("bookmarks", true),
                    allowExport = pdfCfg.optBoolean("allowExport", false),
                    startPage = pdfCfg.optInt("startPage", 1).coerceAtLeast(1),
                    primaryColor = pdfPrimary,
                    appName = applicationInfo.loadLabel(packageManager).toString(),
                )
            }

            // The source document is embedded in the APK.
            pdfDocument = PdfView(this, pdfReaderOpts, "embedded_document").apply {
                if (pdfReaderOpts.allowExport) {
                    setDefaultActions(this@WebViewActivity, ReaderActions(this@WebViewActivity, pdfReaderOpts))
                }
            }
            pdfDocument!!.restoreState(savedInstanceState)

            swipeRefreshLayout.removeView(webView)
            val pdfContainer = FrameLayout(this)
            webView.visibility = View.GONE
            pdfContainer.addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            pdfContainer.addView(pdfDocument, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            swipeRefreshLayout.addView(pdfContainer)
            pdfDocument!!.setOnReady(BookmarkToggle(this))
            pdfDocument!!.setOnError(ActivitySupplier(this))

            // Open the document once, loading it on the viewer's executor
            val openCallback = PdfActionTask(pdfDocument!!)
            if (pdfDocument!!.isOpened) {
                throw IllegalStateException("Document is already open")
            }
            pdfDocument!!.isOpened = true
            val pdfView = pdfDocument!!
            pdfView.ioExecutor.execute { pdfView.loadDocument(openCallback) }
        } else {
            webView.post(WebViewVoidRunnable(this, startUrl))
        }
        launchDeepLink = intent?.data?.toString()
        requestLaunchPermissions(displayConfig.permissions)
    }

}
