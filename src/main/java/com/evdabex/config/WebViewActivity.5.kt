package com.evdabex.config

import android.annotation.SuppressLint
import android.app.DownloadManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.util.Log
import android.view.Gravity
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.graphics.Insets
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.pdf.PdfExportRequest
import app.pdf.PdfExporter
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class WebViewActivity : ComponentActivity() {

    internal lateinit var progressBar: ProgressBar
    private lateinit var downloadListener: DownloadListener
    internal lateinit var adMobBridge: AdMobBridge
    internal lateinit var androidApi: AndroidAPI
    internal lateinit var displayConfig: DisplayConfig
    private lateinit var mainChromeClient: WebChromeClient

    internal var popupWebView: WebView? = null

    internal val splashHandler = Handler(Looper.getMainLooper())
    internal var splashStartTime: Long = 0L
    internal var pageLoadFinished: Boolean = false
    internal var lastPageLoadFailed: Boolean = false
    internal var splashDismissRunnable: Runnable? = null

    internal val pageLoadHandler = Handler(Looper.getMainLooper())
    internal val pageLoadTimeoutRunnable = Runnable { onPageLoadTimedOut() }

    companion object {
        private const val TAG = "WebViewActivity"
    }

    private var pendingPdfSave: File? = null

    private val pdfSaveLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/pdf")
        ) { uri ->
            onPdfSaveResult(this, uri)
        }

    /** Download listener of the main WebView: PDFs, blob:, data: and HTTP(S) downloads. */
    private fun handleDownload(activity: WebViewActivity, url: String?, userAgent: String?,
                               contentDisposition: String?, mimeType: String?, length: Long) {
        if (url.isNullOrBlank()) return

        if (mimeType?.substringBefore(';')?.trim().equals("application/pdf", ignoreCase = true) ||
            PdfActivity.isPdf(Uri.parse(url))) {
            if (PdfActivity.open(activity, Uri.parse(url))) return
        }

            val trimmed = url.trim()
            when {
                trimmed.startsWith("blob:", ignoreCase = true) -> {
                    val fileName = URLUtil.guessFileName(trimmed, contentDisposition, mimeType)
                        .takeIf { it.isNotBlank() && it != "downloadfile.bin" }
                        ?: "export_${System.currentTimeMillis()}"
                    activity.androidApi.downloadBlobUrl(trimmed, fileName, mimeType ?: "application/octet-stream")
                }
                trimmed.startsWith("data:", ignoreCase = true) ->
                    activity.downloadDataUri(trimmed, contentDisposition, mimeType)
                trimmed.startsWith("http://", ignoreCase = true) ||
                trimmed.startsWith("https://", ignoreCase = true) -> {
                    try {
                        val fileName = contentDisposition.contentDispositionFileName()
                            ?.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                            ?: URLUtil.guessFileName(trimmed, contentDisposition, mimeType)
                        val request = DownloadManager.Request(Uri.parse(trimmed)).apply {
                            setMimeType(mimeType)
                            addRequestHeader("User-Agent", userAgent)
                            try {
                                CookieManager.getInstance().getCookie(trimmed)?.takeIf { it.isNotBlank() }?.let {
                                    addRequestHeader("Cookie", it)
                                }
                            } catch (e: Exception) {
                            }
                            activity.webView.url?.takeIf { it.startsWith("http", ignoreCase = true) }?.let {
                                addRequestHeader("Referer", it)
                            }
                            setDescription("Downloading file…")
                            setTitle(fileName)
                            setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            )
                            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
                        }
                        val downloadManager = activity.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager
                        downloadManager.enqueue(request)
                        Toast.makeText(activity, R.string.download_started, Toast.LENGTH_SHORT).show()
                    } catch (e: Exception) {
                        Log.e(TAG, "DownloadManager enqueue failed", e)
                    }
                }
                else ->
                    Log.w(TAG, "DownloadManager only supports HTTP/HTTPS, skipping scheme: $trimmed")
            }
        }

    /** Asks the user where to save an exported PDF; the file is copied in [onPdfSaveResult]. */
    private fun onPdfFileReady(activity: WebViewActivity, request: PdfExportRequest, file: File) {
        activity.pendingPdfSave = file
        try {
            activity.pdfSaveLauncher.launch(PdfExporter.suggestedFileName(request.title))
        } catch (e: Exception) {
            activity.pendingPdfSave = null
            Log.w(TAG, "No document picker for PDF save", e)
            Toast.makeText(activity, 2131755252, Toast.LENGTH_SHORT).show()
        }
    }

    private var popupInsets: Insets = Insets.NONE

    private var popupContainer: FrameLayout? = null

    private fun parseBarColor(hex: String): Int? {
        val value = if (hex.startsWith("#")) hex else "#$hex"
        return try {
            Color.parseColor(value)
        } catch (e: Exception) {
            null
        }
    }

    private fun onLoadError(activity: WebViewActivity) {
        activity.progressBar.visibility = View.GONE
        activity.hideSplash()
    }

    private fun onPageFinished(activity: WebViewActivity) {
        activity.pageLoadFinished = true
        activity.progressBar.visibility = View.GONE

        // Keep the splash visible for the configured duration, counted from its start.
        val delay = if (activity.displayConfig.hasSplash) {
            val duration = activity.displayConfig.splashDuration.coerceIn(1, 15) * 1000L
            val elapsed = System.currentTimeMillis() - activity.splashStartTime
            (duration - elapsed).coerceAtLeast(0L)
        } else {
            0L
        }

        activity.splashDismissRunnable?.let { activity.splashHandler.removeCallbacks(it) }
        activity.splashDismissRunnable = Runnable { activity.hideSplash() }
        activity.splashHandler.postDelayed(activity.splashDismissRunnable!!, delay)

        activity.adMobBridge.onPageLoaded()
    }

    private fun loadUrlInWebView(activity: WebViewActivity, url: String) {
        activity.webView.loadUrl(url)
    }

    internal fun onPageLoadFailed(description: String) {
        pageLoadFinished = true
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        progressBar.visibility = View.GONE
        hideSplash()
        Log.e(TAG, description)
        Toast.makeText(this, description, Toast.LENGTH_LONG).show()
    }

    private fun onPageLoadTimedOut() {
        if (pageLoadFinished) return
        lastPageLoadFailed = true
        val isOnline = displayConfig.mode == "url"
        if (isOnline && displayConfig.noInternetDialog) {
            showNoInternetDialog()
        } else {
            onPageLoadFailed(getString(R.string.page_load_timeout))
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    private fun openPopupWebView(): WebView {
        closePopupWebView()

        val srcSettings = webView.settings
        val popup = WebView(this).apply {
            settings.apply {
                javaScriptEnabled = srcSettings.javaScriptEnabled
                domStorageEnabled = srcSettings.domStorageEnabled
                javaScriptCanOpenWindowsAutomatically = true
                setSupportMultipleWindows(true)
                mixedContentMode = srcSettings.mixedContentMode
                mediaPlaybackRequiresUserGesture = false
                useWideViewPort = true
                loadWithOverviewMode = true
                setSupportZoom(true)
                builtInZoomControls = true
                displayZoomControls = false
                userAgentString = srcSettings.userAgentString
                setGeolocationEnabled(
                    srcSettings.javaScriptEnabled && isLocationPermissionDeclared()
                )
            }
        }
        try {
            CookieManager.getInstance().setAcceptThirdPartyCookies(popup, true)
        } catch (e: Exception) {
        }

        popup.webViewClient = PopupWebViewClient(this)
        popup.webChromeClient = object : WebChromeClient() {
            override fun onCloseWindow(window: WebView) {
                if (popupWebView === window) closePopupWebView()
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                return attachPopupWindow(isUserGesture, resultMsg)
            }

            override fun onShowCustomView(view: View, callback: CustomViewCallback) {
                mainChromeClient.onShowCustomView(view, callback)
            }

            override fun onHideCustomView() {
                mainChromeClient.onHideCustomView()
            }

            override fun onGeolocationPermissionsShowPrompt(
                origin: String,
                callback: GeolocationPermissions.Callback
            ) {
                mainChromeClient.onGeolocationPermissionsShowPrompt(origin, callback)
            }

            override fun onPermissionRequest(request: PermissionRequest) {
                mainChromeClient.onPermissionRequest(request)
            }

            override fun onShowFileChooser(
                webView: WebView,
                filePathCallback: ValueCallback<Array<Uri>>,
                fileChooserParams: FileChooserParams
            ): Boolean {
                return mainChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)
            }
        }
        val popupDownloads = PopupDownloadBridge(this, androidApi, popup)
        popup.addJavascriptInterface(popupDownloads, "HtmlToApkDownloads")
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            try {
                WebViewCompat.addDocumentStartJavaScript(
                    popup,
                    DOWNLOAD_INTERCEPTOR_SCRIPT,
                    setOf("*")
                )
            } catch (e: Exception) {
                Log.w(TAG, "Popup download script failed: ${e.message}")
            }
        }
        popup.setDownloadListener { url, userAgent, contentDisposition, mimeType, contentLength ->
            val u = url?.trim().orEmpty()
            if (u.startsWith("blob:", ignoreCase = true)) {
                val fileName = URLUtil.guessFileName(u, contentDisposition, mimeType)
                    .takeIf { it.isNotBlank() && it != "downloadfile.bin" }
                    ?: "export_${System.currentTimeMillis()}"
                androidApi.downloadBlobUrlIn(
                    popup,
                    "HtmlToApkDownloads",
                    u,
                    fileName,
                    mimeType ?: "application/octet-stream"
                )
                return@setDownloadListener
            }
            downloadListener.onDownloadStart(url, userAgent, contentDisposition, mimeType, contentLength)
        }

        val density = resources.displayMetrics.density
        val closeBtn = ImageButton(this).apply {
            setImageResource(android.R.drawable.ic_menu_close_clear_cancel)
            contentDescription = getString(android.R.string.cancel)
            background = GradientDrawable().apply {
                shape = GradientDrawable.OVAL
                setColor(Color.parseColor("#99000000"))
            }
            setColorFilter(Color.WHITE)
            setOnClickListener { closePopupWebView() }
        }

        val container = FrameLayout(this).apply {
            setBackgroundColor(Color.WHITE)
            isClickable = true
            setPadding(
                popupInsets.left, popupInsets.top, popupInsets.right, popupInsets.bottom
            )
            addView(
                popup,
                FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            )
            addView(
                closeBtn,
                FrameLayout.LayoutParams(
                    (40 * density).toInt(),
                    (40 * density).toInt(),
                    Gravity.TOP or Gravity.END
                ).apply {
                    val margin = (8 * density).toInt()
                    setMargins(margin, margin, margin, margin)
                }
            )
        }

        val root = findViewById<FrameLayout>(R.id.root_layout)
        val baseIndex = root.indexOfChild(findViewById<View>(R.id.main_content_container))
        root.addView(
            container,
            baseIndex + 1,
            FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
        )

        popupContainer = container
        popupWebView = popup
        return popup
    }

    private fun parsePermissions(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it) }.filter { it.isNotBlank() }
    }

    private fun parseTestDeviceIds(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it) }.filter { it.isNotBlank() }
    }

    private fun parseWebViewSettings(obj: JSONObject?): WebViewSettings {
        if (obj == null) return WebViewSettings()
        return WebViewSettings(
            javaScriptEnabled = obj.optBoolean("javaScriptEnabled", true),
            domStorageEnabled = obj.optBoolean("domStorageEnabled", true),
            allowFileAccess = obj.optBoolean("allowFileAccess", false),
            allowContentAccess = obj.optBoolean("allowContentAccess", false),
            allowUniversalAccessFromFileURLs = obj.optBoolean("allowUniversalAccessFromFileURLs", true),
            allowFileAccessFromFileURLs = obj.optBoolean("allowFileAccessFromFileURLs", true),
            builtInZoomControls = obj.optBoolean("builtInZoomControls", true),
            displayZoomControls = obj.optBoolean("displayZoomControls", false),
            useWideViewPort = obj.optBoolean("useWideViewPort", true),
            loadWithOverviewMode = obj.optBoolean("loadWithOverviewMode", true),
            cacheMode = obj.optInt("cacheMode", WebSettings.LOAD_DEFAULT),
            mixedContentMode = obj.optInt("mixedContentMode", WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE),
            userAgent = obj.optString("userAgent").ifBlank { null },
            textZoom = obj.optInt("textZoom", 100),
            geolocationEnabled = obj.optBoolean("geolocationEnabled", false)
        )
    }

private fun onPdfSaveResult(activity: WebViewActivity, uri: Uri?) {
        val file = activity.pendingPdfSave
        activity.pendingPdfSave = null
        if (uri != null && file != null) {
            PdfExporter.saveDocument(activity, file, uri)
        }
    }
}
