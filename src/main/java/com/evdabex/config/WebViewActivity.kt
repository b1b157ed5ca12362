package com.evdabex.config

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.app.DownloadManager
import android.content.ActivityNotFoundException
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.media.ExifInterface
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.content.res.ResourcesCompat
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.core.net.toUri
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import app.pdf.PanZoomRecyclerView
import app.pdf.PdfActionTask
import app.pdf.PdfExportRequest
import app.pdf.PdfExporter
import app.pdf.PdfView
import app.pdf.ReaderActions
import app.pdf.ReaderOptions
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLDecoder
import java.net.URLEncoder
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONArray
import org.json.JSONObject

/**
 * Single WebView activity driven by the app's display configuration.
 */
@SuppressLint("SetJavaScriptEnabled")
@Suppress("LongMethod", "LongCatchLines", "TooGenericExceptionCaught")
class WebViewActivity : ComponentActivity() {

    internal companion object {
        /**
         * Log tag for this class's log calls; some calls in the class pass the same text as a
         * literal instead.
         */
        private const val TAG = "WebViewActivity"
        @JvmStatic fun reloadWebView(a: WebViewActivity) = a.reloadWebView()
        @JvmStatic fun canChildScrollUp(a: WebViewActivity, parent: SwipeRefreshLayout, child: View?): Boolean = a.canChildScrollUp(parent, child)
        @JvmStatic fun emitJsEvent(a: WebViewActivity, event: String, data: JSONObject): Any = a.emitJsEvent(event, data)
        @JvmStatic fun onGeolocationPermissionResult(a: WebViewActivity, result: Map<String, Boolean>) = a.onGeolocationPermissionResult(result)
        @JvmStatic fun onFileChooserResult(a: WebViewActivity, result: ActivityResult) = a.onFileChooserResult(result)
        @JvmStatic fun applyWindowInsets(a: WebViewActivity, view: View, insets: WindowInsetsCompat): WindowInsetsCompat = a.applyWindowInsets(view, insets)
        @JvmStatic fun loadUrl(a: WebViewActivity, url: String) = a.loadUrlInWebView(a, url)
        @JvmStatic fun handleLoadError(a: WebViewActivity): Any = a.onLoadError(a)
        @JvmStatic fun applyBannerLayout(a: WebViewActivity) = a.applyBannerLayout()
        /**
         * Passes a page's media permission request to the main chrome client, the same handler
         * that popup WebViews forward to.
         */
        @JvmStatic fun handlePermissionRequest(request: PermissionRequest, a: WebViewActivity) = a.mainChromeClient.onPermissionRequest(request)
        /**
         * Grants or denies the whole request. For example, a request for both camera and
         * microphone gets both resources or neither, never one of the two.
         */
        @JvmStatic fun handleWebPermissionResult(granted: Boolean, request: PermissionRequest) = if (granted) request.grant(request.resources) else request.deny()
        /**
         * Reports a successful read to the page in the same shape as pickFileLauncher's success
         * path: the base64 text with a null error.
         */
        @JvmStatic fun onPickFileContent(a: WebViewActivity, callbackId: String, content: UriReadResult.Content) = a.androidApi.onFilePicked(callbackId, content.base64, null)
        /**
         * Uses the throwable's message as the error code, or "photo_read_failed" when the
         * throwable has no message.
         */
        @JvmStatic fun reportPhotoError(a: WebViewActivity, callbackId: String, error: Throwable) = a.androidApi.onCameraResult(callbackId, false, null, error.message ?: "photo_read_failed")
        @JvmStatic fun runSplashSetup(a: WebViewActivity) = a.setupSplash()
        @JvmStatic fun reportDownloadSaved(a: WebViewActivity, fileName: String) = a.notifyDownloadSaved(fileName)
        /**
         * Forwards to bindFrontCameraAndCapture, which blocks on the future until the camera
         * provider is ready.
         */
        @JvmStatic fun capturePhotoToFile(future: ListenableFuture<ProcessCameraProvider>, a: WebViewActivity, file: File, callbackId: String) = a.bindFrontCameraAndCapture(future, file, callbackId)

        // Result of the plain permissions request; the outcome is not used.
        @JvmStatic fun onLaunchPermissionsResult(results: Map<String, Boolean>) {}

        /**
         * Takes the file from pendingPdfSave and clears the field before anything else, so a later
         * result cannot reuse it. When the user cancels the picker (uri is null), or no file was
         * pending, nothing is written and the reference is simply dropped.
         */
        @JvmStatic fun onPdfSaveResult(activity: WebViewActivity, uri: Uri?) {
            val file = activity.pendingPdfSave
            activity.pendingPdfSave = null
            if (uri != null && file != null) {
                PdfExporter.saveDocument(activity, file, uri)
            }
        }
    }

    // ─── 数据结构 ─────────────────────────────────────────────

    /**
     * Display, splash, system bar, consent and AdMob settings for the web view screen.
     *
     * DisplayConfig is nested without the inner modifier, so it can be built without an activity
     * instance.
     * Because it is a data class, copy(...) can change single fields and equality compares every
     * field.
     */
    data class DisplayConfig(
        val mode: String = "local",
        val url: String = "",
        val showHeader: Boolean = true,
        val showActionBar: Boolean = false,
        val keepScreenOn: Boolean = false,
        val showCameraCutout: Boolean = false,
        val desktopMode: Boolean = false,
        val pullToRefresh: Boolean = true,
        val noInternetDialog: Boolean = true,
        val loadingIndicator: Boolean = false,
        val backHistoryNavigation: Boolean = true,
        val exitConfirmationDialog: Boolean = false,
        val orientation: String = "portrait",
        val primaryColor: String = "#2196F3",
        val hasSplash: Boolean = false,
        val splashBgColor: String = "#0F1318",
        val splashFadeOut: Boolean = true,
        val splashLoaderStyle: String = "circle",
        val splashIconSize: Int = 120,
        val splashIconRadius: Int = 16,
        val splashLoaderSize: Int = 48,
        val splashSpacing: Int = 28,
        val splashDuration: Int = 2,
        val splashLoaderThickness: Int = 4,
        val splashFadeDuration: Int = 400,
        val splashLoaderColor: String = "#00E5CC",
        val splashFullScreen: Boolean = false,
        val splashHideLoader: Boolean = false,
        val colorMode: String = "auto",
        val webBackgroundColor: String = "#000000",
        val statusBarColor: String = "",
        val statusBarAlpha: Int = 100,
        val statusBarIcons: String = "auto",
        val navBarColor: String = "",
        val navBarAlpha: Int = 100,
        val navBarIcons: String = "auto",
        val showWatermark: Boolean = false,
        val isPro: Boolean = false,

        // Permissions — list of permission strings.
        val permissions: List<String> = emptyList(),
        val webViewSettings: WebViewSettings = WebViewSettings(),

        // AdMob용 설정값들
        val admobChildDirectedTreatment: Int = -1,
        val admobUnderAgeOfConsent: Int = -1,
        val admobMaxAdContentRating: String = "",
        val umpDebugEnabled: Boolean = false,
        val umpDebugGeography: String = "DISABLED",
        val umpTestDeviceIds: List<String> = emptyList(),

        // ── AdMob Fields ─────────
        val admobEnabled: Boolean = false,
        val admobAppId: String = "",
        val admobBannerUnitId: String = "",
        val admobInterstitialUnitId: String = "",
        val admobRewardedUnitId: String = "",
        val admobBannerPosition: String = "bottom",
        val admobShowBannerOnStart: Boolean = false,
        val admobTestDeviceIds: List<String> = emptyList(),
        val admobAutoLoadInterstitial: Boolean = false,
        val admobAutoLoadRewarded: Boolean = false,
        val admobUseTestAds: Boolean = false,
        val admobBannerEnabled: Boolean = false,
        val admobInterstitialEnabled: Boolean = false,
        val admobRewardedEnabled: Boolean = false,
        val admobInterstitialIntervalSeconds: Int = 0,
        val admobInterstitialPageCount: Int = 0,

        // PDF Reader configuration JSON.
        val pdfReaderJson: String = ""
    )

    /** Flag the page can set through JavaScript to block pull-to-refresh. */
    class PullRefreshGuard {
        // Written from the JavaScript bridge, which WebView calls on its own background thread,
        // and read on the UI thread by canChildScrollUp, so the value must be visible across
        // threads.
        @Volatile
        var blocked: Boolean = false
            // Only the setter is exposed to the page; the getter is not annotated, so scripts can
            // set the flag but cannot read it back.
            @JavascriptInterface set
    }

    /** Result of reading a URI: its content as base64, or an error code. */
    sealed class UriReadResult {
        /**
         * Holds the whole file encoded as base64. readUriContentResult caps the raw size at 16 MB,
         * so this string can grow to roughly 22 million characters.
         */
        data class Content(val base64: String) : UriReadResult()
        /**
         * Carries a short code such as "unreadable_uri" or "file_too_large", or an exception
         * message when reading threw.
         */
        data class Error(val code: String) : UriReadResult()
    }

    /**
     * Registered under the name "HtmlToApkWebCompat". Its methods are reached only from page
     * scripts, on a WebView background thread, so every orientation change is posted to the UI
     * thread.
     */
    @Suppress("unused")
    inner class WebCompatBridge {
        @JavascriptInterface
        fun lockOrientation(type: String): String {
            // When webOrientationToActivity gives null, the page gets "invalid_orientation" and
            // the requested orientation is left as it is.
            val orientation = webOrientationToActivity(type) ?: return "invalid_orientation"
            runOnUiThread {
                requestedOrientation = orientation
            }
            // An empty string means the request was accepted. It comes back before the UI thread
            // has applied the orientation, so it confirms only that the change is queued.
            return ""
        }

        @JavascriptInterface
        fun unlockOrientation() {
            runOnUiThread {
                // Goes back to the orientation chosen from the config in onCreate. That value is
                // SCREEN_ORIENTATION_UNSPECIFIED (-1) when the config names an unknown orientation
                // or onCreate has not yet run.
                requestedOrientation = configuredOrientation
            }
        }
    }

    /**
     * WebView options read from the config's "webViewSettings" object by parseWebViewSettings,
     * which uses the same defaults as the ones declared here. onCreate turns the four file and
     * content access flags on only outside "url" mode, whatever they hold.
     */
    data class WebViewSettings(
        val javaScriptEnabled: Boolean = true,
        val domStorageEnabled: Boolean = true,
        val allowFileAccess: Boolean = false,
        val allowContentAccess: Boolean = false,
        val allowUniversalAccessFromFileURLs: Boolean = true,
        val allowFileAccessFromFileURLs: Boolean = true,
        val builtInZoomControls: Boolean = true,
        val displayZoomControls: Boolean = false,
        val useWideViewPort: Boolean = true,
        val loadWithOverviewMode: Boolean = true,
        val cacheMode: Int = WebSettings.LOAD_DEFAULT,
        val mixedContentMode: Int = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE,
        val userAgent: String? = null,
        val textZoom: Int = 100,
        val geolocationEnabled: Boolean = false // 控制地理位置
    )

    // ─── 状态管理 ─────────────────────────────────────────────

    private var activePrintJob: PrintJob? = null
    /**
     * Created in onCreate once the config has been read. onDestroy, onPause, onResume and
     * applyWindowInsets check isInitialized before using it.
     */
    lateinit var adMobBridge: AdMobBridge
    /**
     * The object registered with the WebView as "AndroidAPI". The launcher result handlers report
     * their outcome to the page through it.
     */
    internal lateinit var androidApi: AndroidAPI
    /** Last bar appearance applied to the window, so updateSystemBarsAppearance
     *  only reapplies the insets-controller work when it actually changes. */
    private var appliedBarsSignature: Any? = null
    /**
     * Built only when the mode is not "url", so it stays null for remote sites and is set for both
     * local and pdf modes.
     */
    internal var assetLoader: WebViewAssetLoader? = null
    /**
     * Banner space in pixels stored by updateBannerPadding; applyWindowInsets adds it to the
     * bottom padding of the content.
     */
    private var bannerPaddingBottom: Int = 0
    /**
     * Top counterpart of bannerPaddingBottom; applyWindowInsets adds it to the top padding in both
     * the toolbar and the no-toolbar layouts.
     */
    private var bannerPaddingTop: Int = 0
    /**
     * Single background thread that receives the front-camera capture callbacks in
     * bindFrontCameraAndCapture; onDestroy shuts it down.
     */
    private lateinit var cameraExecutor: ExecutorService
    /**
     * Full-screen video view shown for the page. While it is set, both bar scrims are turned off,
     * and hideCustomView clears it.
     */
    internal var customVideoView: View? = null
    /**
     * Must be told when the custom view is hidden; hideCustomView calls it once and then clears
     * it.
     */
    internal var customViewCallback: WebChromeClient.CustomViewCallback? = null
    /**
     * Assigned first thing in onCreate, before super.onCreate, because the theme chosen from
     * colorMode must be set before the views are created.
     */
    internal lateinit var displayConfig: DisplayConfig
    /**
     * Kept as a field so the popup's download listener can hand every non-blob download to the
     * same handler as the main WebView.
     */
    private lateinit var downloadListener: DownloadListener
    /**
     * Registered inside onCreate instead of in a field initializer; registration must still happen
     * before the activity is started, which onCreate meets.
     */
    internal lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    // File Chooser 变量
    // The pending ValueCallback the WebView wants for an <input type=file> selection.
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Set by applyWindowInsets and read by isStatusBarScrimActive to decide whether a status bar
     * scrim is needed at all.
     */
    private var fullBleedUnderStatusBar = false // true when the header is shown and content is drawn under the status bar
    // Last system bar insets, reused in hideCustomView().
    internal var lastBottomBarInset: Int = 0
    /**
     * Set when a page load times out and cleared when the no-internet dialog reloads;
     * printCurrentPage refuses to print while it is true.
     */
    internal var lastPageLoadFailed: Boolean = false
    /**
     * Top inset in pixels stored by applySystemBarScrims, so hideCustomView can redraw the scrims
     * without a new insets pass.
     */
    internal var lastTopBarInset: Int = 0
    /**
     * Link taken from the launching intent or from onNewIntent; emitDeepLink hands it to the page
     * and leaves it stored.
     */
    private var launchDeepLink: String? = null
    /**
     * Chrome client of the main WebView. The popup chrome client passes video, geolocation,
     * permission and file chooser events on to it.
     */
    private lateinit var mainChromeClient: WebChromeClient
    lateinit var mainWebViewClient: WebViewClient
    private var navBarScrim: View? = null
    /**
     * Not null while the dialog is shown; showNoInternetDialog checks it so that only one dialog
     * is shown at a time.
     */
    internal var noInternetDialog: Dialog? = null
    /**
     * Checked by the page-load timeout runnable and by printCurrentPage; onPageFinished and
     * onPageLoadFailed set it to true.
     */
    internal var pageLoadFinished = false
    /**
     * Set only in "pdf" mode. It takes part in back handling, state saving and onDestroy, each of
     * which checks for null first.
     */
    private var pdfDocument: PdfView? = null
    // --- Pending permission state ---
    private var pendingCameraCallbackId: String? = null
    /**
     * Stored by capturePhoto so that the permission result can resume the same capture path, front
     * camera or capture intent.
     */
    private var pendingCameraFront: Boolean = false
    /**
     * Callback id of the native file picker, taken and cleared by pickFileLauncher's result
     * handler.
     */
    private var pendingFileCallbackId: String? = null
    /**
     * Assigned outside this class's shown methods; cleared by the geolocation result handlers and
     * by onDestroy, so a callback is invoked at most once from here.
     */
    internal var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    internal var pendingGeolocationOrigin: String? = null
    /**
     * Exported PDF waiting for the user to choose where to save it; onPdfFileReady sets it and
     * onPdfSaveResult takes it.
     */
    private var pendingPdfSave: File? = null
    /**
     * Name of the permission being requested. The value "android.permission.CAMERA", together with
     * a camera callback id, sends the result to the camera flow.
     */
    private var pendingPermission: String? = null
    private var pendingPermissionCallbackId: String? = null
    private var pendingPermissionsCallbackId: String? = null
    /**
     * File that the external camera app writes into. takePictureLauncher takes it, and deletes it
     * when the capture is cancelled.
     */
    private var pendingPhotoFile: File? = null
    /**
     * Set by prepareWebCaptureUri for an input capture request, then used or deleted by
     * onFileChooserResult.
     */
    internal var pendingWebCaptureFile: File? = null
    /**
     * Media permission request from a page that waits for the Android permission dialog;
     * webPermissionLauncher takes and clears it.
     */
    internal var pendingWebPermissionRequest: PermissionRequest? = null
    /**
     * Callback id for createFile, answered by createDocumentLauncher's result handler.
     */
    private var pendingWriteCallbackId: String? = null
    /**
     * Text to write once the user has chosen a document; null is written as an empty file.
     */
    private var pendingWriteContent: String? = null
    /**
     * Overlay that holds the popup WebView and its close button; it is removed from the root
     * layout in closePopupWebView.
     */
    private var popupContainer: FrameLayout? = null
    /**
     * At most one popup exists at a time, because openPopupWebView closes any current popup first.
     * While one is set, pull-to-refresh is blocked.
     */
    internal var popupWebView: WebView? = null
    /**
     * Its visibility also tells whether the camera preview is running: handleBackPressed stops the
     * preview when it is VISIBLE.
     */
    private lateinit var previewView: PreviewView
    internal lateinit var progressBar: ProgressBar
    /**
     * Only one splash dismissal is scheduled at a time: each place that schedules one first
     * removes the previous runnable from splashHandler.
     */
    internal var splashDismissRunnable: Runnable? = null
    /**
     * Time at which setupSplash started showing the splash; onPageFinished subtracts it to work
     * out how much splash time is left.
     */
    internal var splashStartTime: Long = 0L
    /**
     * Image view for the splash used when the custom splash container is missing or full-screen
     * mode is on.
     */
    private lateinit var splashView: ImageView
    private var statusBarScrim: View? = null
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var toolbar: View
    private lateinit var toolbarTitle: TextView

    private lateinit var webView: WebView

    /**
     * Exposed to page scripts only when pull-to-refresh is enabled in "url" mode; otherwise it
     * stays false.
     */
    private val pullRefreshGuard = PullRefreshGuard()
    /**
     * Kept at -1 until onCreate sets it from the config. unlockOrientation restores it.
     */
    private var configuredOrientation: Int = -1
    /**
     * Last insets worked out by applyWindowInsets, so that a popup created later starts with the
     * right padding.
     */
    private var popupInsets: Insets = Insets.NONE
    private var cameraPhotoUri: Uri? = null
    private var cameraPhotoPath: String? = null

    // Dispatches a named CustomEvent with the given detail to the page.
    private val jsEventEmitter: (String, JSONObject) -> Unit = { event, detail ->
        runOnUiThread {
            // Events that arrive before onCreate assigns webView are dropped instead of throwing
            // an uninitialised-property error.
            if (::webView.isInitialized) {
                // The event name is quoted as a JavaScript string and the detail is inserted as
                // raw JSON text, which is a valid object literal. For example, event "x" with
                // detail {"a":1} runs window.dispatchEvent(new CustomEvent("x", { detail: {"a":1}
                // })).
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent(${JSONObject.quote(event)}, { detail: $detail }));",
                    null
                )
            }
        }
    }

    // Cached user agent string
    private var cachedUserAgent: String = ""
    /**
     * Main-looper handler for the splash dismiss runnable; onDestroy removes the pending runnable
     * from it.
     */
    internal val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Main-looper handler that holds pageLoadTimeoutRunnable; onPageLoadFailed and onDestroy
     * remove the runnable.
     */
    internal val pageLoadHandler = Handler(Looper.getMainLooper())
    internal val pageLoadTimeoutRunnable = Runnable {
        // A load that finished or failed before the timeout fired has set pageLoadFinished, so the
        // runnable then does nothing.
        if (!pageLoadFinished) {
            Log.w("WebViewActivity", "Page load timed out")
            onPageLoadTimedOut()
        }
    }
    // Background colour applied to the WebView and its containers.
    internal var currentWebBgColor: Int = Color.BLACK

    // --- Activity Result Launchers ---
    // Single permission result: resumes a pending camera request or reports back to JS
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val cameraCallbackId = pendingCameraCallbackId
        // Takes the camera branch only when capturePhoto stored both a camera callback id and
        // CAMERA as the pending permission; every other result goes to the generic permission
        // callback below.
        if (cameraCallbackId != null && pendingPermission == "android.permission.CAMERA") {
            // Pending state is cleared before the capture is resumed, because launchCameraIntent
            // stores a new camera callback id of its own.
            pendingPermission = null
            val front = pendingCameraFront
            pendingCameraCallbackId = null
            if (granted) {
                if (front) {
                    captureFrontPhoto(cameraCallbackId)
                    return@registerForActivityResult
                }
                launchCameraIntent(cameraCallbackId)
                return@registerForActivityResult
            }
            // A denied CAMERA permission ends the capture with "permission_denied"; no camera is
            // opened.
            androidApi.onCameraResult(cameraCallbackId, false, null, "permission_denied")
            return@registerForActivityResult
        }
        // Without a pending JavaScript callback the result is dropped and the pending permission
        // name is left as it is.
        val permissionCallbackId = pendingPermissionCallbackId ?: return@registerForActivityResult
        // Reports the permission name, or an empty string when none was stored, together with
        // whether it was granted.
        androidApi.onPermissionResult(permissionCallbackId, pendingPermission ?: "", granted)
        pendingPermissionCallbackId = null
        pendingPermission = null
    }

    /**
     * The page's request is granted only when every Android permission asked for was granted. An
     * empty result map counts as a denial: with camera granted but microphone denied, the whole
     * request is denied.
     */
    internal val webPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val request = pendingWebPermissionRequest
        // Cleared before the null check, so a request can never be answered twice.
        pendingWebPermissionRequest = null
        if (request == null) return@registerForActivityResult
        val granted = results.isNotEmpty() && results.values.all { it }
        // grant and deny are posted to the UI thread even though this handler is already called
        // there.
        runOnUiThread {
            if (granted) request.grant(request.resources) else request.deny()
        }
    }

    /**
     * Either location permission is enough: granting only coarse location still allows the page.
     * The last argument, retain=false, keeps WebView from remembering the decision for that
     * origin.
     */
    internal val geolocationPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val callback = pendingGeolocationCallback
        val origin = pendingGeolocationOrigin
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
        if (callback != null && origin != null) {
            // If the pending callback or origin has already been cleared, for example by
            // onDestroy, the result is ignored.
            callback.invoke(origin, results.values.any { it }, false)
        }
    }

    /**
     * Sends JavaScript the whole permission-to-boolean map as one JSON object, for example
     * {"android.permission.CAMERA":true}.
     */
    private val multiplePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val callbackId = pendingPermissionsCallbackId
        pendingPermissionsCallbackId = null
        if (callbackId == null) return@registerForActivityResult
        androidApi.onPermissionsResult(callbackId, JSONObject(results))
    }

    // Multi-permission request on launch
    private val launchPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        Log.d("WebViewActivity", "Launch permissions result: $results")
    }

    // Picked file is read off the UI thread and returned to JS as base64
    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        val callbackId = pendingFileCallbackId
        // Cleared before checking, so a result that arrives with no pending id is ignored.
        pendingFileCallbackId = null
        if (callbackId == null) return@registerForActivityResult
        // A null uri means the user closed the picker; the page gets the error "cancelled".
        if (uri == null) {
            androidApi.onFilePicked(callbackId, null, "cancelled")
            return@registerForActivityResult
        }
        // Reading up to 16 MB and encoding it to base64 would block the UI thread, so it runs on a
        // new thread and only the callback is posted back.
        Thread {
            when (val result = readUriContentResult(uri)) {
                is UriReadResult.Content -> runOnUiThread {
                    androidApi.onFilePicked(callbackId, result.base64, null)
                }
                is UriReadResult.Error -> runOnUiThread {
                    androidApi.onFilePicked(callbackId, null, result.code)
                }
            }
        }.start()
    }

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val callbackId = pendingCameraCallbackId
        val file = pendingPhotoFile
        pendingCameraCallbackId = null
        pendingPhotoFile = null
        // Both pending fields are cleared before this check, so a result without a callback id
        // still drops its file reference.
        if (callbackId == null) return@registerForActivityResult

        // On cancel the partial or empty output file is deleted; errors from the delete are
        // ignored.
        if (!success) {
            runCatching { file?.delete() }
            androidApi.onCameraResult(callbackId, false, null, "cancelled")
            return@registerForActivityResult
        }
        // Success alone is not taken as proof: a missing or zero-length output file is reported as
        // "capture_file_missing".
        if (file == null || !file.exists() || file.length() == 0L) {
            androidApi.onCameraResult(callbackId, false, null, "capture_file_missing")
            return@registerForActivityResult
        }
        // Decoding, scaling and encoding happen on a background thread inside deliverPhotoFile.
        deliverPhotoFile(callbackId, file)
    }

    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val content = pendingWriteContent
        val callbackId = pendingWriteCallbackId
        pendingWriteContent = null
        pendingWriteCallbackId = null
        // Pending fields are cleared before this check, so stale content is never written to a
        // later document.
        if (callbackId == null) return@registerForActivityResult
        // A null uri means the user closed the save picker; the page is told "cancelled".
        if (uri == null) {
            runCatching { androidApi.onFileWritten(callbackId, null, false, "cancelled") }
            return@registerForActivityResult
        }
        try {
            // A null output stream is turned into an IOException so that it ends in the same
            // failure report as a write error.
            contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write((content ?: "").toByteArray(Charsets.UTF_8))
            } ?: throw IOException("openOutputStream returned null")
            // Bridge callbacks are wrapped in runCatching so an exception inside AndroidAPI cannot
            // escape the result handler.
            runCatching { androidApi.onFileWritten(callbackId, uri.toString(), true, null) }
        } catch (t: Throwable) {
            // The exception message is sent as the error, or "write_failed" when there is none.
            runCatching { androidApi.onFileWritten(callbackId, null, false, t.message ?: "write_failed") }
        }
    }

    /**
     * Result handling is done in the companion's onPdfSaveResult, which copies the pending PDF to
     * the chosen uri.
     */
    private val pdfSaveLauncher: ActivityResultLauncher<String> =
        registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/pdf")
        ) { uri ->
            onPdfSaveResult(this, uri)
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        // The window feature must be requested before setContentView; requesting it afterwards
        // throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE)

        // ── Theme from config
        displayConfig = readDisplayConfig()
        
        // Only apply an explicit theme for the known color modes.
        val isDark = displayConfig.colorMode == "dark"
        // An explicit theme is set only for "dark" and "light"; for "auto" or any other value the
        // manifest theme stays.
        val isLight = displayConfig.colorMode == "light"
        if (isDark || isLight) {
            val themeId = if (isDark) R.style.Theme_HTMLTemplate_Dark else R.style.Theme_HTMLTemplate_Light
            // setTheme runs before super.onCreate and before any view is inflated, otherwise the
            // views would use the old theme.
            setTheme(themeId)
        }
        super.onCreate(savedInstanceState)

        actionBar?.hide()

        // Lets content draw behind the status and navigation bars; applyWindowInsets then pads the
        // content back out of the bars.
        enableEdgeToEdge()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Turns off the system contrast scrim on API 29+, so that the navigation bar colour
            // comes only from navBarScrim.
            window.isNavigationBarContrastEnforced = false
        }

        // Created here and shut down in onDestroy; only bindFrontCameraAndCapture uses it.
        cameraExecutor = Executors.newSingleThreadExecutor()

        // Loop protection check off the main thread
        Thread {
            // Loop.checkForDetection and Loop.showErrorAlert both run on this new background
            // thread, not on the UI thread.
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
            // Picking a PDF in the WebView's file chooser opens the PDF viewer instead, and the
            // page's chooser gets null, which ends its request with no files.
            if (uris.isNotEmpty()) {
                PdfActivity.open(this, uris[0])
                filePathCallback?.onReceiveValue(null)
                filePathCallback = null
            } else {
                // Every other result, cancellations included, goes to onFileChooserResult, which
                // answers and clears filePathCallback.
                onFileChooserResult(result)
            }
        }

        // A PDF launch intent opens the viewer on top of this activity; the rest of onCreate still
        // runs and sets up the WebView beneath it.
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
        // An unknown config value such as "reverse" maps to UNSPECIFIED, and the system
        // orientation is left unchanged.
        if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
            requestedOrientation = orientation
        }

        // Remember the configured orientation.
        configuredOrientation = orientation

        // Keeps the screen awake for as long as this window is shown.
        if (displayConfig.keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }

        // ── Cutout mode (config: showCameraCutout), only when the action bar is hidden
        val cutoutEnabled = !displayConfig.showActionBar && displayConfig.showCameraCutout
        // API 30+ uses ALWAYS; API 28 and 29 use SHORT_EDGES; below API 28 the cutout mode is not
        // set at all.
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

        // Must come after the window flags and the cutout mode above, and before any findViewById
        // below.
        setContentView(R.layout.activity_webview)

        // ── Toolbar visibility / title / colors from config
        toolbar = findViewById(R.id.toolbar)
        toolbarTitle = findViewById(R.id.toolbar_title)
        // With the action bar on, the toolbar shows the app label and is tinted with primaryColor;
        // with it off, it takes no space at all.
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
        // Runs before the scrim views are looked up. The appearance is cached in
        // appliedBarsSignature, so later calls redo it only when the icon choices or showHeader
        // change.
        updateSystemBarsAppearance(isNightMode)

        val rootLayout: FrameLayout = findViewById(R.id.root_layout)
        val mainContent: LinearLayout = findViewById(R.id.main_content_container)
        statusBarScrim = findViewById(R.id.status_bar_scrim)
        navBarScrim = findViewById(R.id.nav_bar_scrim)
        swipeRefreshLayout = findViewById(R.id.swipe_refresh)
        webView = findViewById(R.id.webview)

        // Paint the real WebView background from the active light/dark mode.
        updateWebBackgroundColor(isNightMode)
        // updateWebBackgroundColor above already needs swipeRefreshLayout and webView, which is
        // why those two are looked up first.
        progressBar = findViewById(R.id.progress_bar)
        splashView = findViewById(R.id.splash_view)
        previewView = findViewById(R.id.preview_view)
        
        // ── Watermark
        val watermarkView = findViewById<TextView>(R.id.watermark_view)
        // The watermark is shown only when the config asks for it; the custom font is optional.
        watermarkView.visibility = if (displayConfig.showWatermark) View.VISIBLE else View.GONE

        // If the font resource cannot be loaded, the watermark keeps its default typeface.
        try {
            val customFont = ResourcesCompat.getFont(this, R.font.watermark_font)
            if (customFont != null) {
                watermarkView.typeface = customFont
            }
        } catch (_: Exception) { }

        // ── Pull-to-refresh: only for URL mode, only if config enables; else disabled
        if (displayConfig.mode == "url" && displayConfig.pullToRefresh) {
            // Refresh runs through WebViewRefreshCallback, and WebViewScrollCallback decides when
            // the gesture is allowed; both get this activity.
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

        // Toolbar, content, popup, banner padding and bar scrims follow the window insets.
        ViewCompat.setOnApplyWindowInsetsListener(rootLayout, WebViewCallback(this, 0))
        // Re-dispatch insets once the root layout is laid out
        rootLayout.post {
            // Posted so that insets are dispatched again after the first layout, when the root
            // view is attached and the real insets are known.
            rootLayout.requestApplyInsets()
        }
        // Back navigation
        onBackPressedDispatcher.addCallback(this) {
            // All back handling goes through handleBackPressed, whose order decides what a back
            // press closes first.
            handleBackPressed()
        }

        // ── WebView settings (from config)
        val ws: WebViewSettings = displayConfig.webViewSettings
        // Options applied here come from the config's webViewSettings object, except where a line
        // sets a fixed value.
        val settings = webView.settings
        settings.javaScriptEnabled = ws.javaScriptEnabled
        settings.domStorageEnabled = ws.domStorageEnabled
        // Database storage is switched on and off together with DOM storage; there is no separate
        // config flag for it.
        settings.databaseEnabled = ws.domStorageEnabled
        val localMode = displayConfig.mode != "url"
        // URL mode behaves like a normal website: no local file/content access.
        settings.allowFileAccess = localMode && ws.allowFileAccess
        settings.allowContentAccess = localMode && ws.allowContentAccess
        @Suppress("DEPRECATION")
        run {
            // The two deprecated file-URL access setters are grouped under one suppression. They
            // too are enabled only outside "url" mode.
            settings.allowUniversalAccessFromFileURLs = localMode && ws.allowUniversalAccessFromFileURLs
            settings.allowFileAccessFromFileURLs = localMode && ws.allowFileAccessFromFileURLs
        }
        settings.useWideViewPort = ws.useWideViewPort
        settings.loadWithOverviewMode = ws.loadWithOverviewMode
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        settings.mediaPlaybackRequiresUserGesture = false
        // Together with multiple-window support, window.open and target=_blank reach
        // onCreateWindow and then attachPopupWindow, instead of replacing the current page.
        settings.javaScriptCanOpenWindowsAutomatically = true
        settings.setSupportMultipleWindows(true)

        // Desktop mode replaces the Android WebView identifier with a normal Chrome desktop UA.
        if (displayConfig.desktopMode) {
            // For example "(Linux; Android 14; K; wv) ... Mobile Safari" becomes "(Linux;  14; K)
            // ... Safari" and is used. If removing the tokens leaves an empty string or the text
            // "Linux; ;", a fixed desktop Linux user agent is used instead.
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

            // Desktop mode forces a wide viewport and overview mode, whatever the config says for
            // them.
            settings.useWideViewPort = true
            settings.loadWithOverviewMode = true
        }

        settings.setSupportZoom(ws.builtInZoomControls)
        settings.builtInZoomControls = ws.builtInZoomControls
        settings.displayZoomControls = ws.displayZoomControls
        settings.cacheMode = ws.cacheMode
        // Mixed content: allow HTTP subresources inside HTTPS pages.
        settings.mixedContentMode = android.webkit.WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
        // Applied after desktop mode, so a user agent set in the config replaces the desktop user
        // agent.
        if (!ws.userAgent.isNullOrBlank()) settings.userAgentString = ws.userAgent
        // 100 is WebView's normal text zoom, so the setting is written only when the config
        // changes it.
        if (ws.textZoom != 100) settings.textZoom = ws.textZoom

        val locationPermissionDeclared = isLocationPermissionDeclared()
        // Geolocation is on when the config enables it or when the manifest declares a location
        // permission.
        settings.setGeolocationEnabled(ws.geolocationEnabled || locationPermissionDeclared)

        // attachBaseContext has already forced the night bits for "dark" and "light", so this
        // value reflects colorMode as well as the system setting.
        applyDarkMode((resources.configuration.uiMode and android.content.res.Configuration.UI_MODE_NIGHT_MASK) == android.content.res.Configuration.UI_MODE_NIGHT_YES)

        // Cache user agent once
        cachedUserAgent = webView.settings.userAgentString ?: ""

        // Cleartext interceptor script at document start
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            // Registration can throw for some origin sets, which is why the single asset origin is
            // tried next.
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
            // Third-party cookies are accepted for the main WebView only; openPopupWebView does
            // the same for each popup.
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
        // Exposes lockOrientation and unlockOrientation to page scripts as HtmlToApkWebCompat.
        webView.addJavascriptInterface(WebCompatBridge(), "HtmlToApkWebCompat")

        // Uses the same condition as the pull-to-refresh setup above, so the guard exists only
        // when refreshing is possible.
        val pullRefreshGuardEnabled = displayConfig.mode == "url" && displayConfig.pullToRefresh
        if (pullRefreshGuardEnabled) {
            webView.addJavascriptInterface(pullRefreshGuard, "HtmlToApkPullRefresh")
        }

        // Document-start scripts are registered before the first page load.
        if (WebViewFeature.isFeatureSupported("DOCUMENT_START_SCRIPT")) {
            try {
                // Each script is added for every origin and runs before the page's own scripts on
                // every later navigation.
                WebViewCompat.addDocumentStartJavaScript(webView, DOWNLOAD_INTERCEPTOR_SCRIPT, setOf("*"))
                // Makes window.print() call AndroidAPI.printPage() instead of the WebView's
                // default behaviour.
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

        // The two flags are not always opposites: in "pdf" mode the first is false and the second
        // is true.
        mainWebViewClient = MainWebViewClient(this, displayConfig.mode == "url", localMode)
        webView.webViewClient = mainWebViewClient
        mainChromeClient = WebViewChromeClient(this, displayConfig.mode == "url", ws)
        webView.webChromeClient = mainChromeClient

        // Download support
        downloadListener = DownloadListener { url, userAgent, contentDisposition, mimetype, contentLength ->
            handleDownload(
                this,
                url,
                userAgent,
                contentDisposition,
                mimetype,
                contentLength,
            )
        }
        // Popups use this same listener for every download that is not a blob: URL.
        webView.setDownloadListener(downloadListener)

        // ── Splash screen: logo + background from config
        setupSplash()

        // ── Initial page load
        val startUrl = if (displayConfig.mode == "url") displayConfig.url else "https://appassets.androidplatform.net/assets/www/index.html"
        // An offline check happens only in "url" mode; local pages load without a network.
        if (displayConfig.mode == "url" && displayConfig.noInternetDialog) {
            if (!isNetworkConnected()) showNoInternetDialog()
        }
        // PDF mode replaces the web page with a PdfView; the WebView stays in the layout but
        // hidden, and it never loads a page.
        if (displayConfig.mode == "pdf") {
            // Make sure pull-to-refresh doesn't interfere
            swipeRefreshLayout.isEnabled = false

            // Build PdfViewer reader options from config so user choices flow through.
            val pdfCfgJson = displayConfig.pdfReaderJson?.takeIf { it.isNotBlank() }
            // A pdfReader section with invalid JSON is treated as missing, so the default reader
            // options are used.
            val pdfCfg = pdfCfgJson?.let { runCatching { JSONObject(it) }.getOrNull() }
            // An unparseable primaryColor falls back to opaque #2196F3 for the reader's accent
            // colour.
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
                    accentColor = pdfPrimary,
                    appName = applicationInfo.loadLabel(packageManager).toString(),
                )
            } else {
                // Config values are narrowed to known choices: any scrollMode other than
                // "horizontal" means vertical, nightMode keeps only "on" or "system", and a
                // startPage of 0 or -3 becomes 1.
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
                    accentColor = pdfPrimary,
                    appName = applicationInfo.loadLabel(packageManager).toString(),
                )
            }

            // The source document is embedded in the APK.
            pdfDocument = PdfView(this, pdfReaderOpts, "embedded_document").apply {
                // Export actions are installed only when allowExport is true; otherwise the reader
                // offers no export.
                if (pdfReaderOpts.allowExport) {
                    setDefaultActions(this@WebViewActivity, ReaderActions(this@WebViewActivity, pdfReaderOpts))
                }
            }
            // savedInstanceState is null on a first launch and holds the state from
            // onSaveInstanceState after recreation.
            pdfDocument!!.restoreState(savedInstanceState)

            // The WebView is moved into a new FrameLayout under the PDF view, and that container
            // becomes the child of the refresh layout.
            swipeRefreshLayout.removeView(webView)
            val pdfContainer = FrameLayout(this)
            webView.visibility = View.GONE
            pdfContainer.addView(webView, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            pdfContainer.addView(pdfDocument, FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            swipeRefreshLayout.addView(pdfContainer)
            pdfDocument!!.onError = { ActivitySupplier(1, this).invoke() }

            // Open the document once, loading it on the viewer's executor
            val openCallback = PdfActionTask(pdfDocument!!, 1)
            // A PdfView may be opened only once; a second open throws instead of loading the
            // document again.
            if (pdfDocument!!.opened) {
                throw IllegalStateException("Document is already open")
            }
            pdfDocument!!.opened = true
            val pdfView = pdfDocument!!
            // Loading runs on the viewer's own executor, and openCallback receives the result.
            pdfView.executor.execute { pdfView.load(openCallback) }
        } else {
            // Posting delays the first page load until the current UI work has finished.
            webView.post(WebViewVoidRunnable(this, startUrl, 1))
        }
        // Stored here only; the link reaches the page when emitDeepLink is called.
        launchDeepLink = intent?.data?.toString()
        // Only permissions that toRuntimePermission accepts for this API level are requested; the
        // result is only logged.
        requestLaunchPermissions(displayConfig.permissions)
    }

    override fun onDestroy() {
        // The popup is destroyed before anything else, while its container is still attached to
        // the layout.
        closePopupWebView()
        // Clear the pending geolocation request.
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
        // Release the PDF document.
        pdfDocument?.destroy()
        pdfDocument = null
        super.onDestroy()
        // Pending splash and timeout runnables are removed so they cannot run on a destroyed
        // activity.
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        cameraExecutor.shutdown()
        if (::adMobBridge.isInitialized) adMobBridge.destroy()
        // Cookie writes are flushed to storage; any error is ignored.
        try { CookieManager.getInstance().flush() } catch (_: Exception) { }
    }

    /**
     * Handle re-delivery of an intent when the activity is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replacing the intent makes later getIntent calls see the new one instead of the
        // launching intent.
        setIntent(intent)
        if (intent.action == Intent.ACTION_VIEW && (
                intent.type == "application/pdf" ||
                    PdfActivity.isPdf(intent.data)
                )) {
            // A PDF intent without data is ignored; with data, the PDF viewer opens.
            val pdfUri = intent.data ?: return
            PdfActivity.open(this, pdfUri)
        } else {
            // Forward the new deep link to JS.
            val uri = intent.data
            // The stored link is replaced even when the new intent has none; emitDeepLink then
            // sends nothing.
            launchDeepLink = uri?.toString()
            if (::webView.isInitialized) emitDeepLink()
        }
    }

    override fun onPause() {
        // The ad bridge is paused before super.onPause, and the WebViews after it.
        if (::adMobBridge.isInitialized) adMobBridge.onPause()
        super.onPause()
        if (::webView.isInitialized) getWebView().onPause()
        popupWebView?.onPause()
        try { CookieManager.getInstance().flush() } catch (_: Exception) { }
        // Sensors and location updates started for the page are stopped whenever the activity
        // leaves the foreground.
        androidApi.stopAllSensors()
        androidApi.stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        // Resumes the same WebViews that onPause paused, then the ad bridge.
        if (::webView.isInitialized) getWebView().onResume()
        popupWebView?.onResume()
        if (::adMobBridge.isInitialized) adMobBridge.onResume()

    }

    /**
     * The PDF reader adds its state to the bundle before super saves the rest; onCreate reads it
     * back through restoreState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        // Save the PDF document state.
        pdfDocument?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /**
     * A scrim is shown only when it is active, its height is above 0 and its alpha is above 0;
     * otherwise it is GONE with height 0. Alpha is a percentage, so 60 becomes 0.6. Layout params
     * are reassigned only when the height really changes, which avoids extra layout passes.
     */
    private fun applyBarScrim(view: View?, height: Int, active: Boolean, color: Int, alpha: Int) {
        if (view == null) return
        val barHeight = if (active) height else 0
        if (barHeight > 0 && alpha > 0) {
            view.setBackgroundColor(color)
            view.alpha = alpha.coerceIn(0, 100) / 100f
            if (view.visibility != View.VISIBLE) {
                view.visibility = View.VISIBLE
            }
            val layoutParams = view.layoutParams
            if (layoutParams != null && layoutParams.height != barHeight) {
                layoutParams.height = barHeight
                view.layoutParams = layoutParams
            }
        } else {
            if (view.visibility != View.GONE) {
                view.visibility = View.GONE
            }
            val layoutParams = view.layoutParams
            if (layoutParams != null && layoutParams.height != 0) {
                layoutParams.height = 0
                view.layoutParams = layoutParams
            }
        }
    }

    /**
     * Algorithmic darkening is preferred; force dark is the fallback. When supported, the strategy
     * that lets the page's own dark theme win is set as well.
     */
    private fun applyDarkMode(enabled: Boolean) {
        if (!::webView.isInitialized) return
        try {
            if (WebViewFeature.isFeatureSupported(WebViewFeature.ALGORITHMIC_DARKENING)) {
                WebSettingsCompat.setAlgorithmicDarkeningAllowed(webView.settings, enabled)
            } else if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK)) {
                @Suppress("DEPRECATION")
                WebSettingsCompat.setForceDark(
                    webView.settings,
                    if (enabled) WebSettingsCompat.FORCE_DARK_ON else WebSettingsCompat.FORCE_DARK_OFF
                )
            }
            if (WebViewFeature.isFeatureSupported(WebViewFeature.FORCE_DARK_STRATEGY)) {
                @Suppress("DEPRECATION")
                WebSettingsCompat.setForceDarkStrategy(
                    webView.settings,
                    WebSettingsCompat.DARK_STRATEGY_PREFER_WEB_THEME_OVER_USER_AGENT_DARKENING
                )
            }
        } catch (e: Exception) {
            Log.w("WebViewActivity", "applyDarkMode failed: ${e.message}")
        }
    }

    /**
     * Text is black on light toolbars and white on dark ones. For example #2196F3 has a luminance
     * of about 0.29, so the title is white. A colour string that does not parse leaves the toolbar
     * unchanged.
     */
    private fun applyPrimaryColor(color: String, tintToolbar: Boolean) {
        try {
            val parsed = Color.parseColor(color)
            if (tintToolbar) {
                toolbar?.setBackgroundColor(parsed)
                val isLight = ColorUtils.calculateLuminance(parsed) > 0.5
                toolbarTitle?.setTextColor(if (isLight) Color.BLACK else Color.WHITE)
            }
        } catch (_: IllegalArgumentException) {}
    }

    /**
     * Stores the insets for hideCustomView, then redraws both scrims. Only the status bar may fall
     * back to primaryColor; the navigation bar falls back to black.
     */
    internal fun applySystemBarScrims(lastTopBarInset: Int, lastBottomBarInset: Int) {
        this.lastTopBarInset = lastTopBarInset
        this.lastBottomBarInset = lastBottomBarInset
        applyBarScrim(
            statusBarScrim, lastTopBarInset, isStatusBarScrimActive(),
            resolveBarColor(displayConfig.statusBarColor, true), displayConfig.statusBarAlpha
        )
        applyBarScrim(
            navBarScrim, lastBottomBarInset, isNavBarScrimActive(),
            resolveBarColor(displayConfig.navBarColor, false), displayConfig.navBarAlpha
        )
        // Recomputes the icon colours, since whether a scrim is active changes which rule
        // barShouldUseDarkIcons uses.
        updateSystemBarsAppearance(
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        )
    }

    /**
     * Returns false, and no window is opened, when the message has no WebViewTransport, when there
     * was no user gesture, or when creating the popup fails.
     */
    internal fun attachPopupWindow(isUserGesture: Boolean, resultMsg: Message?): Boolean {
        val transport = resultMsg?.obj as? WebView.WebViewTransport ?: return false
        if (!isUserGesture) {
            Log.d("WebViewActivity", "Popup blocked: no user gesture")
            return false
        }
        val popup = try {
            openPopupWebView()
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Popup WebView creation failed", e)
            return false
        }
        // The transport must hold the new WebView before the message is sent, because the sender
        // loads the new window into it.
        transport.webView = popup
        resultMsg.sendToTarget()
        return true
    }

    /**
     * Trimmed, case-insensitive "dark" and "light" are used as given, so " Dark " gives dark
     * icons. Otherwise the scrim colour's luminance decides when a scrim is active, and night mode
     * decides when it is not.
     */
    private fun barShouldUseDarkIcons(iconStyle: String, color: Int, useColorLuminance: Boolean, nightMode: Boolean): Boolean {
        val style = iconStyle.trim().lowercase(Locale.ROOT)
        if (style == "dark") return true
        if (style == "light") return false
        if (useColorLuminance) return ColorUtils.calculateLuminance(color) > 0.5
        return !nightMode
    }

    // Binds the front camera once the provider is ready and captures a single photo into [file].
    private fun bindFrontCameraAndCapture(
        providerFuture: ListenableFuture<ProcessCameraProvider>,
        file: File,
        callbackId: String
    ) {
        // providerFuture.get() blocks the calling thread until CameraX has a provider.
        var provider: ProcessCameraProvider? = null
        try {
            provider = providerFuture.get()
            val imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            // Unbinding first frees the camera from any use bound earlier, such as the preview.
            provider!!.unbindAll()
            provider!!.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, imageCapture)
            val options = ImageCapture.OutputFileOptions.Builder(file).build()
            // Capture callbacks run on cameraExecutor, so unbinding is posted to the UI thread,
            // while deliverPhotoFile starts its own worker thread.
            imageCapture.takePicture(options, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    runOnUiThread { unbindCamera(provider) }
                    deliverPhotoFile(callbackId, file)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e("WebViewActivity", "Front camera capture failed", exception)
                    runOnUiThread { unbindCamera(provider) }
                    file.delete()
                    // The JavaScript report is posted to the UI thread because this callback runs
                    // on cameraExecutor.
                    runOnUiThread {
                        androidApi.onCameraResult(callbackId, false, null, exception.message ?: "capture_failed")
                    }
                }
            })
        } catch (e: Exception) {
            // Setup errors are handled on the calling thread: the camera is unbound if a provider
            // was obtained, the file is deleted, and the page gets the message or
            // "front_camera_unavailable".
            Log.e("WebViewActivity", "Front camera setup failed", e)
            unbindCamera(provider)
            try {
                file.delete()
            } catch (_: Throwable) {}
            androidApi.onCameraResult(callbackId, false, null, e.message ?: "front_camera_unavailable")
        }
    }

    /**
     * Both fields are cleared before the WebView is destroyed, so a second call, for example from
     * both the close button and onCloseWindow, finds nothing left to close.
     */
    internal fun closePopupWebView() {
        val popup = popupWebView ?: return
        val container = popupContainer
        popupWebView = null
        popupContainer = null
        (container?.parent as? ViewGroup)?.removeView(container)
        try {
            popup.stopLoading()
            popup.setWebChromeClient(null)
            popup.destroy()
        } catch (e: Exception) {
            Log.w("WebViewActivity", "Popup WebView destroy failed: ${e.message}")
        }
    }

    /**
     * Returns the fine and coarse location permissions that the manifest requests, in that order;
     * if the lookup fails, the list is empty.
     */
    internal fun declaredLocationPermissions(): List<String> {
        return try {
            val requestedPermissions = packageManager
                .getPackageInfo(packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
            val declared = requestedPermissions?.toSet() ?: emptySet()
            listOf(
                "android.permission.ACCESS_FINE_LOCATION",
                "android.permission.ACCESS_COARSE_LOCATION"
            ).filter { declared.contains(it) }
        } catch (e: Exception) {
            Log.w("WebViewActivity", "requestedPermissions lookup failed", e)
            emptyList()
        }
    }

    fun getWebView(): WebView = webView

    // --- Deep link ---
    internal fun emitDeepLink() {
        // Calls window.onDeepLink only when the page has defined it; the URL is passed as a quoted
        // string literal. The link stays stored, so every call sends it again.
        val url = launchDeepLink ?: return
        val js = "window.onDeepLink && window.onDeepLink(${JSONObject.quote(url)})"
        getWebView().evaluateJavascript(js, null)
    }

    private fun cleanupCameraPhoto() {
        val path = cameraPhotoPath
        if (!path.isNullOrEmpty()) {
            runCatching { File(path).delete() }
            cameraPhotoPath = null
        }
        val uri = cameraPhotoUri
        if (uri != null) {
            runCatching { contentResolver.delete(uri, null, null) }
            cameraPhotoUri = null
        }
    }

    // ===================================================================
    // Camera Photo Processing
    // ===================================================================

    /**
     * Encode the captured photo as base64 data URL.
     * Runs on a background thread to avoid blocking the UI.
     */
    private fun encodeAndDeliverPhoto(filePath: String, resultId: String) {
            val photoFile = java.io.File(filePath)
            if (!photoFile.exists()) {
                runOnUiThread { androidApi.onCameraResult(resultId, false, null, "file_not_found") }
                return
            }
        deliverPhotoFile(resultId, photoFile)
    }

    /**
     * Encode the captured photo file as a base64 data URL on a background thread
     * and deliver it to the WebView. Deletes the temp file after encoding.
     */
    private fun deliverPhotoFile(resultId: String, photoFile: File) {
        // The file is read twice on a worker thread: once for its bounds only, then to decode a
        // scaled-down bitmap.
        thread {
            try {
                // Decode with in-sample size to avoid OOM on large photos
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(photoFile.absolutePath, opts)

                val maxDimension = 1600
                var inSampleSize = 1
                val width = opts.outWidth
                val height = opts.outHeight
                // For example a 4000×3000 photo gives inSampleSize 1→2→4, because 4000/2=2000 is
                // still above 1600 but 4000/4=1000 is not, so it decodes at about 1000×750.
                if (width > maxDimension || height > maxDimension) {
                    val shift = max(width, height).coerceAtLeast(1)
                    while (shift / inSampleSize > maxDimension) {
                        inSampleSize *= 2
                    }
                }

                val decodeOpts = BitmapFactory.Options().apply {
                    this.inSampleSize = inSampleSize
                    // RGB_565 uses half the memory of ARGB_8888; a JPEG result has no alpha to
                    // keep.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                var bitmap = BitmapFactory.decodeFile(photoFile.absolutePath, decodeOpts)

                // Rotate based on EXIF orientation
                try {
                    // The rotation is applied to the pixels because the re-encoded JPEG carries no
                    // EXIF data. Only the 90, 180 and 270 orientations are handled; mirrored ones
                    // are left as they are.
                    val exif = ExifInterface(photoFile.absolutePath)
                    val rotation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                    val matrix = Matrix()
                    when (rotation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                    }
                    if (bitmap != null && !matrix.isIdentity) {
                        val rotated = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                        )
                        // createBitmap can return the same instance, which must not be recycled
                        // while it is still used.
                        if (rotated != bitmap) {
                            bitmap.recycle()
                            bitmap = rotated
                        }
                    }
                } catch (e: Throwable) {
                    // EXIF not available — continue without rotation
                }

                val stream = ByteArrayOutputStream()
                // An undecodable file leaves the bitmap null, so nothing is written and the empty
                // output leads to "encode_failed".
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                bitmap?.recycle()
                val bytes = stream.toByteArray()

                if (bytes.isEmpty()) {
                    try { photoFile.delete() } catch (e: Throwable) {}
                    runOnUiThread { androidApi.onCameraResult(resultId, false, null, "encode_failed") }
                    return@thread
                }

                // NO_WRAP keeps the base64 on one line, as a data URL needs.
                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

                // Clean up temp file immediately after encoding
                try { photoFile.delete() } catch (e: Throwable) {}

                // The page gets a full data: URL with the JPEG MIME type, ready to use as an image
                // source.
                runOnUiThread { androidApi.onCameraResult(resultId, true, "data:image/jpeg;base64,$base64") }
            } catch (e: Throwable) {
                android.util.Log.e("WebViewActivity", "Error processing captured photo", e)
                try { photoFile.delete() } catch (e2: Throwable) {}
                runOnUiThread { androidApi.onCameraResult(resultId, false, null, e.message ?: "decode_failed") }
            }
        }
    }

    // --- Download ---

    fun downloadDataUri(dataUri: String, contentDisposition: String? = null, mimeType: String? = null) {
        // Everything, including the onDownloadResult reports on failure, runs on this worker
        // thread; only saveBytesToDownloads posts its results to the UI thread.
        thread {
            try {
                val commaIndex = dataUri.indexOf(',')
                if (commaIndex == -1) {
                    androidApi.onDownloadResult("", false, "invalid_data_uri")
                    return@thread
                }

                val meta = dataUri.substring(0, commaIndex)
                val payload = dataUri.substring(commaIndex + 1)
                // For example the header "data:text/plain;base64" gives the MIME type "text/plain"
                // and base64 decoding. A header without a type falls back to the mimeType
                // argument, then to application/octet-stream.
                val isBase64 = meta.contains(";base64", ignoreCase = true)
                var mime = meta.removePrefix("data:").substringBefore(';').trim()
                if (mime.isBlank()) mime = mimeType?.takeIf { it.isNotBlank() } ?: "application/octet-stream"

                // Decode data in background thread
                val data = if (isBase64) {
                    Base64.decode(payload.trim(), Base64.DEFAULT)
                } else {
                    // Payloads that are not base64 are percent-decoded as UTF-8, so "a%20b" is
                    // saved as "a b". If decoding fails, the raw text is saved.
                    try {
                        val decoded = java.net.URLDecoder.decode(payload, "UTF-8")
                        decoded.toByteArray(Charsets.UTF_8)
                    } catch (e: Exception) {
                        payload.toByteArray(Charsets.UTF_8)
                    }
                }

                if (data.isEmpty()) {
                    androidApi.onDownloadResult("", false, "empty_data")
                    return@thread
                }

                // The extension comes from extensionForMime first, then the platform's MIME map,
                // then "bin".
                val ext = extensionForMime(mime) ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"

                // Determine filename from available sources
                var candidate: String? = null
                if (contentDisposition != null) {
                    val content = contentDisposition.trim()
                    // For example 'attachment; filename="r.csv"' gives r.csv; a plain "attachment"
                    // gives null; "report.pdf" is used as it is; "report" becomes "report.<ext>".
                    candidate = when {
                        content.contains("filename=", ignoreCase = true) ->
                            content.substringAfter("filename=", content).trim('"', ' ', ';')
                        content.startsWith("attachment", ignoreCase = true) -> null
                        content.contains(".") -> content.trim('"', ' ')
                        else -> "$content.$ext"
                    }
                }
                val fallback = URLUtil.guessFileName(dataUri, contentDisposition, mime)
                val safeCandidate = candidate ?: fallback
                // With no usable candidate, the guessed name is used unless it is blank, the
                // generic "downloadfile.bin", or contains ";base64"; in those cases the name is
                // export_<millis>.<ext>.
                val base = if (candidate.isNullOrBlank()) {
                    if (!safeCandidate.isBlank() && safeCandidate != "downloadfile.bin" && !safeCandidate.contains(";base64")) {
                        safeCandidate
                    } else {
                        "export_${System.currentTimeMillis()}.$ext"
                    }
                } else {
                    candidate
                }

                // The chosen name passes through resolveDownloadName before the bytes are saved.
                saveBytesToDownloads(data, resolveDownloadName(base, mime), mime)
            } catch (e: Exception) {
                android.util.Log.e("WebViewActivity", "Data URI download failed", e)
                androidApi.onDownloadResult("", false, e.message ?: "download_failed")
            }
        }
    }

    /**
     * Either fine or coarse location counts as having location permission.
     */
    internal fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    /**
     * Handles intent: URLs. The parsed intent can reach only activities that accept
     * CATEGORY_BROWSABLE, is resolved without a named component or selector, and loses every URI
     * grant flag.
     */
    private fun handleIntentUrl(url: String): Boolean {
        return try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // Only browsable activities may be reached from web content
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            // Only the four URI grant bits are masked out; every other flag bit of the parsed
            // intent is kept.
            intent.flags = intent.flags and (
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                ).inv()
            val pkg = intent.`package`
            // The capital S variant is only consulted when the plain extra is missing
            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                ?: intent.getStringExtra("S.browser_fallback_url")
            // In order: the named package if installed, then the fallback URL, then the store
            // listing for that package; with none of these the method returns false.
            when {
                // Installed app — relaunch via intent
                pkg != null && isPackageInstalled(pkg) -> {
                    launchExternalApp(intent)
                }
                // Use the fallback URL
                !fallbackUrl.isNullOrBlank() -> launchExternalApp(fallbackUrl.toUri())
                // Nothing works — send user to Play Store
                pkg != null -> launchExternalApp(
                    "https://play.google.com/store/apps/details?id=$pkg".toUri(),
                    "com.android.vending"
                )
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    /**
     * Fetches a request itself and returns the body as a WebResourceResponse with permissive CORS
     * headers. Redirects, cookies and the user agent are handled here, compressed bodies are
     * inflated, and HLS playlists are rewritten. Any failure yields null to the caller.
     */
    internal fun fetchProxyResource(requestedUrl: String, request: WebResourceRequest): WebResourceResponse? {
        return try {
            var currentUrl = requestedUrl
            val method = request.method ?: "GET"
            // A CORS preflight is answered locally with permissive headers and is never sent
            // upstream.
            if (method.equals("OPTIONS", ignoreCase = true)) {
                val corsHeaders = mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Access-Control-Allow-Methods" to "GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH",
                    "Access-Control-Allow-Headers" to "*",
                    "Access-Control-Allow-Credentials" to "true",
                    "Access-Control-Max-Age" to "86400"
                )
                return WebResourceResponse("text/plain", "UTF-8", 200, "OK", LinkedHashMap(corsHeaders), "".byteInputStream())
            }

            // Follow redirects
            var redirectCount = 0
            var finalConnection: HttpURLConnection
            // Redirects are followed by hand so that each hop gets the copied headers and cookies
            // and stores its own Set-Cookie values.
            while (true) {
                val u = URL(currentUrl)
                val c = u.openConnection() as HttpURLConnection
                finalConnection = c
                c.instanceFollowRedirects = false
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                c.requestMethod = method

                // Copy request headers
                request.requestHeaders?.forEach { (k, v) ->
                    val lk = k.lowercase(Locale.ROOT)
                    // Host, Accept-Encoding and Sec-Fetch headers are not forwarded, and Origin or
                    // Referer values that name the virtual asset host are left out.
                    if (lk != "host" && lk != "accept-encoding" && !lk.startsWith("sec-fetch-")) {
                        if (lk == "origin" && v.contains("appassets.androidplatform.net")) return@forEach
                        if (lk == "referer" && v.contains("appassets.androidplatform.net")) return@forEach
                        kotlin.runCatching { c.setRequestProperty(k, v) }
                    }
                }

                // Inject User-Agent if not present
                val ua = cachedUserAgent.ifBlank { "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36" }
                // A request without a User-Agent gets the WebView's cached one, or a fixed mobile
                // browser string when that is blank.
                if (c.getRequestProperty("User-Agent").isNullOrBlank()) {
                    kotlin.runCatching { c.setRequestProperty("User-Agent", ua) }
                }

                // Inject cookies
                val cm = kotlin.runCatching { CookieManager.getInstance() }.getOrNull()
                // A Cookie header from the page has priority; otherwise the WebView cookie jar is
                // read for the current hop's URL.
                if (c.getRequestProperty("Cookie").isNullOrBlank() && cm != null) {
                    cm.getCookie(currentUrl)?.takeIf { it.isNotBlank() }?.let {
                        kotlin.runCatching { c.setRequestProperty("Cookie", it) }
                    }
                }

                c.connect()
                val code = c.responseCode

                // Persist updated cookies back to WebView
                c.headerFields?.forEach { (key, values) ->
                    if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                        values.forEach { cookie -> cm?.setCookie(currentUrl, cookie) }
                    }
                }

                // Stops when the code is not 301–303, 307 or 308, or after five followed
                // redirects. A sixth redirect response is then returned to the page as it is.
                if (code !in 301..303 && code != 307 && code != 308 || redirectCount >= 5) break
                val location = c.getHeaderField("Location")
                // A redirect without a Location header is returned to the page unchanged.
                if (location.isNullOrBlank()) break
                currentUrl = URL(u, location).toString()
                redirectCount++
                c.disconnect()
            }

            val connection = finalConnection
            val statusCode = connection.responseCode
            // WebResourceResponse rejects an empty reason phrase, so a missing one is replaced.
            val reasonPhrase = connection.responseMessage?.takeIf { it.isNotBlank() }
                ?: when (statusCode) {
                    200 -> "OK"
                    206 -> "Partial Content"
                    else -> "OK"
                }

            val rawContentType = connection.contentType ?: "application/octet-stream"
            val mimeType = rawContentType.substringBefore(";").trim()
            // No charset is given for media, images, PDF, wasm, octet-stream, .ts and .mp4 URLs,
            // or when the Content-Type names none. "text/html; charset=UTF-8" gives "UTF-8".
            val encoding: String? = if (
                mimeType.startsWith("video/", ignoreCase = true) ||
                mimeType.startsWith("audio/", ignoreCase = true) ||
                mimeType.startsWith("image/", ignoreCase = true) ||
                mimeType.equals("application/octet-stream", ignoreCase = true) ||
                mimeType.equals("application/pdf", ignoreCase = true) ||
                mimeType.equals("application/wasm", ignoreCase = true) ||
                requestedUrl.substringBefore("?").endsWith(".ts", ignoreCase = true) ||
                requestedUrl.substringBefore("?").endsWith(".mp4", ignoreCase = true) ||
                !rawContentType.contains("charset=", ignoreCase = true)
            ) null else rawContentType.substringAfter("charset=", "").substringBefore(";").trim().ifBlank { null }

            // These hop-by-hop headers describe the upstream connection and are not passed on to
            // the WebView.
            val skipHeaders = setOf(
                "connection", "keep-alive", "transfer-encoding", "te", "trailer",
                "upgrade", "proxy-authenticate", "proxy-authorization"
            )
            val responseHeaders = mutableMapOf<String, String>()
            connection.headerFields?.forEach { (key, values) ->
                if (key != null && key.lowercase(Locale.ROOT) !in skipHeaders) {
                    if (values.isNotEmpty()) {
                        // Repeated headers are joined into one value separated by commas, since
                        // the response map holds one string per name.
                        responseHeaders[key] = if (values.size == 1) values[0] else values.joinToString(", ")
                    }
                }
            }

            val contentEncoding = connection.contentEncoding?.lowercase(Locale.ROOT) ?: ""
            // Responses with status 400 or above are read from errorStream, because
            // HttpURLConnection throws when inputStream is read for them; inputStream is the
            // fallback if errorStream is null.
            var rawInputStream: InputStream? =
                if (statusCode >= 400) connection.errorStream else null
            if (rawInputStream == null) rawInputStream = connection.inputStream
            var dataStream: InputStream? = rawInputStream

            // Only gzip and deflate are inflated; other encodings are passed through still
            // encoded.
            if (contentEncoding.contains("gzip") && dataStream != null) {
                dataStream = GZIPInputStream(dataStream)
            } else if (contentEncoding.contains("deflate") && dataStream != null) {
                dataStream = InflaterInputStream(dataStream)
            }

            // Strip encoding header if we decompressed
            if (contentEncoding.contains("gzip") || contentEncoding.contains("deflate")) {
                // Content-Encoding and Content-Length are removed because they describe the
                // compressed body, not the inflated stream.
                responseHeaders.keys.filter {
                    it.equals("Content-Encoding", ignoreCase = true) || it.equals("Content-Length", ignoreCase = true)
                }.forEach { responseHeaders.remove(it) }
            }

            // Rewrite HLS manifests so the URLs inside them go through the proxy
            val urlPathWithoutQuery = requestedUrl.substringBefore("?")
            // A body counts as a playlist when its MIME type contains "mpegurl" or the path ends
            // in .m3u8.
            val isManifest = mimeType.contains("mpegurl", ignoreCase = true) || urlPathWithoutQuery.endsWith(".m3u8", ignoreCase = true)

            if (isManifest && dataStream != null) {
                // The whole playlist is read as UTF-8 text so that it can be rewritten line by
                // line.
                val textBody = dataStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                // Uses the URL after redirects, so relative entries resolve against the place the
                // playlist actually came from.
                val resolvedUrl = URL(currentUrl)

                val rewrittenText = textBody.lines().joinToString("\n") { line ->
                    rewriteProxyLine(resolvedUrl, line)
                }
                val bytes = rewrittenText.toByteArray(Charsets.UTF_8)
                // Content-Length is set from the rewritten bytes, since rewriting changes the
                // length.
                responseHeaders["Content-Length"] = bytes.size.toString()
                responseHeaders["Access-Control-Allow-Origin"] = "*"
                responseHeaders["Access-Control-Allow-Methods"] = "GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH"
                responseHeaders["Access-Control-Allow-Headers"] = "*"
                responseHeaders["Access-Control-Allow-Credentials"] = "true"
                responseHeaders["Access-Control-Expose-Headers"] = "Content-Length, Content-Range, Accept-Ranges, Content-Type"
                responseHeaders["Accept-Ranges"] = "bytes"
                // Rewritten playlists are always served as application/vnd.apple.mpegurl in UTF-8,
                // whatever the upstream type was.
                return WebResourceResponse(
                    "application/vnd.apple.mpegurl",
                    "UTF-8",
                    statusCode,
                    reasonPhrase,
                    LinkedHashMap(responseHeaders),
                    rewrittenText.byteInputStream()
                )
            }
            // Every non-playlist response also gets the permissive CORS and Accept-Ranges headers,
            // replacing any upstream values with those names.
            responseHeaders["Access-Control-Allow-Origin"] = "*"
            responseHeaders["Access-Control-Allow-Methods"] = "GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH"
            responseHeaders["Access-Control-Allow-Headers"] = "*"
            responseHeaders["Access-Control-Allow-Credentials"] = "true"
            responseHeaders["Access-Control-Expose-Headers"] = "Content-Length, Content-Range, Accept-Ranges, Content-Type"
            responseHeaders["Accept-Ranges"] = "bytes"
            return WebResourceResponse(
                mimeType, encoding, statusCode, reasonPhrase,
                LinkedHashMap(responseHeaders), dataStream
            )
        } catch (e: Exception) {
            Log.e("WebViewActivity", "fetchProxyResource failed for $requestedUrl: ${e.message}", e)
            return null
        }
    }

    private fun getActionBarHeight(): Int = getTopActionBarHeight()

    /**
     * Returns true when the URI was handled outside the WebView. tel, mailto, intent and market go
     * to other apps, data and blob become downloads, and http or https return true only for store
     * hosts, which open in the store app.
     */
    internal fun handleExternalNavigation(uri: Uri?): Boolean {
        val u = uri ?: return false
        val scheme = u.scheme?.lowercase(Locale.ROOT) ?: return false

        return when (scheme) {
            "tel" -> launchExternalApp(Intent(Intent.ACTION_DIAL, u))
            "mailto" -> launchExternalApp(Intent(Intent.ACTION_SENDTO, u))
            "intent" -> handleIntentUrl(u.toString())
            "market" -> launchExternalApp(u, "com.android.vending")
            "data" -> {
                downloadDataUri(u.toString())
                true
            }
            "blob" -> {
                // Attempt to download blob URL directly
                androidApi.downloadBlobUrl(u.toString(), "export_${System.currentTimeMillis()}", "application/octet-stream")
                true
            }
            "http", "https" -> {
                val host = u.host?.lowercase(Locale.ROOT) ?: return false
                when {
                    // The check uses contains, so any host with one of these texts in it goes to
                    // the store app.
                    host.contains("play.google.com") || host.contains("market.android.com") -> {
                        launchExternalApp(u, "com.android.vending")
                    }
                    else -> false
                }
            }

            else -> launchExternalApp(Intent(Intent.ACTION_VIEW, u))
        }
    }

    /**
     * The result map is ignored; the permission state is checked again, so granting either
     * location permission allows the origin.
     */
    private fun onGeolocationPermissionResult(result: Map<String, @JvmSuppressWildcards Boolean>) {
        val callback = pendingGeolocationCallback ?: return
        val origin = pendingGeolocationOrigin
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
        val granted = hasLocationPermission()
        callback.invoke(origin, granted, false)
    }

    // Resolves a matched URI attribute against the manifest URL and routes
    // cleartext targets through the proxy.
    private fun rewriteUriAttribute(url: URL, match: MatchResult): CharSequence {
        val rawTarget = match.groupValues[1]
        var absolute = try { URL(url, rawTarget).toString() } catch (ignore: Exception) { rawTarget }
        if (absolute.startsWith("http://")) {
            val encoded = URLEncoder.encode(absolute, "UTF-8")
            absolute = "https://appassets.androidplatform.net/__cleartext_proxy__/?url=$encoded"
        }
        return "URI=\"$absolute\""
    }

    // Rewrites a single line from an HLS manifest so segment/playlist URLs
    // reference the proxy; blank lines and tags without URI attributes are
    // returned unchanged.
    private fun rewriteProxyLine(url: URL, line: String): String {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return line
        if (!trimmed.startsWith("#")) {
            // It's probably a segment or nested playlist URI
            val absolute = try { URL(url, trimmed).toString() } catch (ignore: Exception) { trimmed }
            if (absolute.startsWith("http://")) {
                val encoded = URLEncoder.encode(absolute, "UTF-8")
                return "https://appassets.androidplatform.net/__cleartext_proxy__/?url=$encoded"
            }
            return absolute
        }
        // For tag lines, only rewrite URI attributes
        // — non-matching tags (#EXTINF etc.) pass through unchanged.
        if (!trimmed.contains("URI=\"")) return line
        // Every URI attribute on the line is replaced in turn. For example, in
        // #EXT-X-KEY:METHOD=AES-128,URI="k.key",IV=0x1 only the quoted URI changes and ",IV=0x1"
        // is copied after the loop.
        var m: MatchResult? = Regex("URI=\"([^\"]*)\"").find(trimmed)
        if (m == null) return trimmed
        val sb = StringBuilder(trimmed.length)
        var lastEnd = 0
        while (m != null) {
            sb.append(trimmed, lastEnd, m.range.first)
            sb.append(rewriteUriAttribute(url, m))
            lastEnd = m.range.last + 1
            // When a match ends at the end of the line there is nothing left to search or copy.
            if (lastEnd >= trimmed.length) break
            m = m.next()
        }
        if (lastEnd < trimmed.length) sb.append(trimmed, lastEnd, trimmed.length)
        return sb.toString()
    }

    // Hides the custom video view.
    fun hideCustomView() {
        val vid = customVideoView ?: return
        val root = findViewById<FrameLayout>(R.id.root_layout)
        val mainContent = findViewById<View>(R.id.main_content_container)
        root.removeView(vid)
        mainContent.visibility = View.VISIBLE
        customVideoView = null
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        if (displayConfig.showHeader) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        applySystemBarScrims(lastTopBarInset, lastBottomBarInset)
    }

    // Hides the splash.
    fun hideSplash() {
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        (findViewById<ImageView>(R.id.splash_loader_circle)?.drawable as? CircularProgressDrawable)?.stop()
        val container = findViewById<View>(R.id.splash_container)
        if (container == null || container.visibility != View.VISIBLE) {
            splashView.visibility = View.GONE
            return
        }
        if (displayConfig.splashFadeOut) {
            val duration = displayConfig.splashFadeDuration.coerceIn(100, 2000).toLong()
            container.animate().alpha(0f).setDuration(duration).withEndAction {
                container.visibility = View.GONE
                splashView.visibility = View.GONE
            }.start()
        } else {
            container.visibility = View.GONE
            splashView.visibility = View.GONE
        }
    }

    // Injects the Blob download interceptor.
    fun injectBlobDownloadInterceptor() {
        if (!::webView.isInitialized) return
        runOnUiThread { getWebView().evaluateJavascript(DOWNLOAD_INTERCEPTOR_SCRIPT, null) }
    }

    // Injects the cleartext interceptor script.
    fun injectCleartextInterceptor() {
        if (!::webView.isInitialized) return
        runOnUiThread { getWebView().evaluateJavascript(CLEARTEXT_INTERCEPTOR_SCRIPT, null) }
    }

    // Checks whether the camera permission declared.
    private fun isCameraPermissionDeclared(): Boolean = try {
        packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
            .requestedPermissions?.contains(Manifest.permission.CAMERA) ?: true
    } catch (e: Exception) {
        Log.w("WebViewActivity", "requestedPermissions lookup failed, assuming CAMERA declared", e)
        true
    }

    // Checks whether the location permission declared.
    fun isLocationPermissionDeclared(): Boolean = declaredLocationPermissions().isNotEmpty()

    // Checks whether the navigation bar scrim active.
    private fun isNavBarScrimActive(): Boolean =
        displayConfig.showHeader && customVideoView == null && displayConfig.navBarAlpha > 0

    // Checks whether the network connected.
    fun isNetworkConnected(): Boolean {
        // No connectivity service, or an exception, counts as online; no active network or no
        // capabilities counts as offline. Only the INTERNET capability is checked.
        return try {
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            true
        }
    }
    /**
     * Returns true when the platform returns package info for the name; any exception, such as
     * NameNotFoundException, gives false.
     */
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            val pm = getPackageManager()
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
                pm.getPackageInfo(packageName, android.content.pm.PackageManager.PackageInfoFlags.of(0))
            } else {
                @Suppress("DEPRECATION")
                pm.getPackageInfo(packageName, 0)
            }
            true
        } catch (e: Exception) {
            false
        }
    }

    // Checks whether the status bar scrim active.
    private fun isStatusBarScrimActive(): Boolean {
        // Beyond the header, video and alpha conditions, a scrim is drawn when a colour is
        // configured or when content is not drawn under the status bar. For example, cutout mode
        // with no action bar and no colour draws no scrim.
        if (!displayConfig.showHeader || customVideoView != null || displayConfig.statusBarAlpha <= 0) return false
        return !displayConfig.statusBarColor.isBlank() || !fullBleedUnderStatusBar
    }

    // Forwards a web event to the JS bridge once it exists.
    private fun emitJsEvent(event: String, data: JSONObject) {
        // Events sent before onCreate has created the bridge are dropped.
        if (::androidApi.isInitialized) {
            androidApi.emit(event, data)
        }
    }

    // Launches the external app.
    private fun launchExternalApp(url: Uri, mime: String? = null): Boolean {
        // Wraps the URI in an ACTION_VIEW intent and aims it at the given package when that
        // package is installed.
        return launchExternalApp(Intent(Intent.ACTION_VIEW, url), mime)
    }

    // Reports the permission results to the pending JS callback.
    private fun onMultiplePermissionsResult(results: Map<String, Boolean>) {
        val callbackId = pendingPermissionsCallbackId ?: return
        androidApi.onPermissionsResult(callbackId, results)
        pendingPermissionsCallbackId = null
    }

    // Delivers the picked files, or the captured photo, to the WebView file chooser.
    private fun onFileChooserResult(result: ActivityResult) {
        val callback = filePathCallback
        filePathCallback = null
        if (callback == null) return
        val captureFile = pendingWebCaptureFile
        pendingWebCaptureFile = null
        val data = result.data
        val isOk = result.resultCode == RESULT_OK
        var uris: Array<Uri>? = if (isOk && data != null) {
            val clipData = data.clipData
            if (clipData != null) {
                Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
            } else if (data.data != null) {
                arrayOf(data.data!!)
            } else {
                null
            }
        } else {
            null
        }
        var usedCapture = false
        if (uris == null && isOk && captureFile != null && captureFile.exists() && captureFile.length() > 0L) {
            uris = try {
                arrayOf(FileProvider.getUriForFile(this, "$packageName.fileprovider", captureFile))
            } catch (e: Exception) {
                Log.e("WebViewActivity", "Captured photo URI failed", e)
                null
            }
            usedCapture = true
        }
        if (!usedCapture && captureFile != null) {
            try {
                captureFile.delete()
            } catch (e: Throwable) {
            }
        }
        callback.onReceiveValue(uris)
    }

    // Reloads the page on pull-to-refresh.
    private fun reloadWebView() {
        getWebView().reload()
    }

    // Blocks pull-to-refresh while the page is scrolled, the guard is set or a popup is open.
    private fun canChildScrollUp(parent: SwipeRefreshLayout, child: View?): Boolean =
        getWebView().scrollY > 0 || pullRefreshGuard.blocked || popupWebView != null

    // Lays out the toolbar, content, popup and banners for the current window insets.
    private fun applyWindowInsets(view: View, insets: WindowInsetsCompat): WindowInsetsCompat {
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val topInset = maxOf(cutout.top, bars.top)
        val toolbarShown = displayConfig.showActionBar && toolbar?.visibility != View.GONE
        val edgeToEdge = if (toolbarShown) false else displayConfig.showCameraCutout
        fullBleedUnderStatusBar = displayConfig.showHeader && edgeToEdge
        val left = maxOf(cutout.left, bars.left)
        val right = maxOf(cutout.right, bars.right)
        if (toolbarShown) {
            // Above a toolbar the status bar inset pads the toolbar instead of the content, and
            // only when the bars are shown.
            val toolbarTop = if (displayConfig.showHeader) topInset else 0
            toolbar?.visibility = View.VISIBLE
            toolbar?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            toolbar?.setPadding(left, toolbarTop, right, 0)
            swipeRefreshLayout.setPadding(left, bannerPaddingTop, right, bannerPaddingBottom + bars.bottom)
        } else {
            toolbar?.visibility = View.GONE
            toolbar?.layoutParams?.height = 0
            toolbar?.setPadding(0, 0, 0, 0)
            // In edge-to-edge mode the content goes under the status bar and cutout with only the
            // banner padding, and the side insets are dropped as well.
            val top = if (edgeToEdge) {
                bannerPaddingTop
            } else {
                (if (displayConfig.showHeader) topInset else maxOf(cutout.top, bars.top)) + bannerPaddingTop
            }
            val padLeft = if (edgeToEdge) 0 else left
            val padRight = if (edgeToEdge) 0 else right
            swipeRefreshLayout.setPadding(padLeft, top, padRight, bannerPaddingBottom + bars.bottom)
        }
        // The popup is padded by every inset, because it covers the whole root layout above the
        // content.
        val popupPadding = Insets.of(left, topInset, right, bars.bottom)
        popupInsets = popupPadding
        popupContainer?.setPadding(popupPadding.left, popupPadding.top, popupPadding.right, popupPadding.bottom)
        if (::adMobBridge.isInitialized) {
            adMobBridge.updateBannerMargins()
        }
        // The navigation scrim uses the system bar bottom only, without the keyboard, so an open
        // keyboard does not stretch the scrim.
        applySystemBarScrims(topInset, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
        // Consuming the insets stops child views from applying the same insets a second time.
        return WindowInsetsCompat.CONSUMED
    }

    // Asks the layout for a new insets pass.
    private fun requestInsets(layout: FrameLayout) {
        ViewCompat.requestApplyInsets(layout)
    }

    /** Asks for a new insets pass, so the banner padding just stored is laid out. */
    private fun applyBannerLayout() {
        findViewById<FrameLayout>(R.id.root_layout)?.let { requestInsets(it) }
    }

    // Back handling: PDF zoom, video, camera preview, popup, page history, then exit.
    private fun handleBackPressed() {
        val pdf = pdfDocument
        if (pdf != null) {
            val panZoomView = pdf.pageList
            // A zoomed PDF is reset to normal zoom first, before anything else handles the back
            // press.
            if (panZoomView.isZoomed()) {
                PanZoomRecyclerView.resetZoom(panZoomView)
                return
            }
        }
        if (customVideoView != null) {
            hideCustomView()
            return
        }
        if (previewView.visibility == View.VISIBLE) {
            stopCameraPreview()
            return
        }
        val popup = popupWebView
        if (popup != null) {
            // The popup goes back through its own history first and is closed only when it has
            // none.
            if (popup.canGoBack()) {
                popup.goBack()
            } else {
                closePopupWebView()
            }
            return
        }
        if (displayConfig.backHistoryNavigation && getWebView().canGoBack()) {
            getWebView().goBack()
            return
        }
        // When configured, the activity finishes only after the user confirms in the dialog.
        if (displayConfig.exitConfirmationDialog) {
            IosDialogHelper.showExitConfirmation(this) { finish() }
            return
        }
        finish()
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
                        // Characters that cannot appear in file names are replaced, so "a/b:c.pdf"
                        // is saved as "a_b_c.pdf".
                        val fileName = contentDisposition.contentDispositionFileName()
                            ?.replace(Regex("[\\\\/:*?\"<>|]"), "_")
                            ?: URLUtil.guessFileName(trimmed, contentDisposition, mimeType)
                        val request = DownloadManager.Request(Uri.parse(trimmed)).apply {
                            setMimeType(mimeType)
                            addRequestHeader("User-Agent", userAgent)
                            try {
                                // The WebView's cookies for the URL are forwarded, so downloads
                                // that need a signed-in session still work.
                                CookieManager.getInstance().getCookie(trimmed)?.takeIf { it.isNotBlank() }?.let {
                                    addRequestHeader("Cookie", it)
                                }
                            } catch (e: Exception) {
                            }
                            // The main page URL is sent as Referer whenever it starts with "http",
                            // which covers every http and https page.
                            activity.webView.url?.takeIf { it.startsWith("http", ignoreCase = true) }?.let {
                                addRequestHeader("Referer", it)
                            }
                            setDescription("Downloading file…")
                            setTitle(fileName)
                            setNotificationVisibility(
                                DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED
                            )
                            // DownloadManager writes into the shared public Downloads folder under
                            // the chosen name.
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
    internal fun onPdfFileReady(activity: WebViewActivity, request: PdfExportRequest, file: File) {
        activity.pendingPdfSave = file
        try {
            activity.pdfSaveLauncher.launch(PdfExporter.suggestedFileName(request.title))
        } catch (e: Exception) {
            activity.pendingPdfSave = null
            Log.w(TAG, "No document picker for PDF save", e)
            Toast.makeText(activity, R.string.pdf_save_failed, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A missing "#" is added, so "FF0000" parses as red. Strings that do not parse give null, and
     * the caller's fallback is used.
     */
    private fun parseBarColor(hex: String): Int? {
        val value = if (hex.startsWith("#")) hex else "#$hex"
        return try {
            Color.parseColor(value)
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Hides the loading bar and the splash when a load fails, so the error page is not left hidden
     * behind them.
     */
    internal fun onLoadError(activity: WebViewActivity) {
        activity.progressBar.visibility = View.GONE
        activity.hideSplash()
    }

    /**
     * Marks the page finished and schedules the splash to close once splashDuration, clamped to
     * 1–15 s, has passed since it appeared. With a 3 s duration and 1200 ms elapsed, it closes
     * after 1800 ms; if more time has passed, it closes at once. This replaces the longer
     * dismissal that setupSplash scheduled.
     */
    internal fun onPageFinished(activity: WebViewActivity) {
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

        // Called on every finished page, not only the first one.
        activity.adMobBridge.onPageLoaded()
    }

    private fun loadUrlInWebView(activity: WebViewActivity, url: String) {
        activity.webView.loadUrl(url)
    }

    /**
     * Marks the load finished, so the timeout runnable does nothing and cannot report a second
     * failure. The description is logged and shown in a long toast.
     */
    internal fun onPageLoadFailed(description: String) {
        pageLoadFinished = true
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        progressBar.visibility = View.GONE
        hideSplash()
        Log.e(TAG, description)
        Toast.makeText(this, description, Toast.LENGTH_LONG).show()
    }

    // Treats a page that never finished loading as failed.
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

    /**
     * Closes any current popup first, so a nested window.open replaces the popup instead of
     * stacking. JavaScript, storage, mixed content and the user agent are copied from the main
     * WebView; zoom and viewport are fixed. The new WebView is placed just above the main content.
     */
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
                // The popup gets geolocation only when JavaScript is on and the manifest declares
                // a location permission; the config's geolocation flag is not consulted.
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
                // The identity check keeps a close event from an older window from closing the
                // current popup.
                if (popupWebView === window) closePopupWebView()
            }

            override fun onCreateWindow(
                view: WebView,
                isDialog: Boolean,
                isUserGesture: Boolean,
                resultMsg: Message
            ): Boolean {
                // attachPopupWindow calls openPopupWebView, which closes this popup before opening
                // the new one.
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
        // Blob URLs from the popup are downloaded through this bridge, which is bound to the popup
        // WebView rather than the main one.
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
            // Blob URLs are fetched inside the popup itself; every other download is handed to the
            // main WebView's listener.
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
        // The close button is a 40 dp round button with a translucent black background and white
        // icon, drawn over the popup's top-end corner.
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
            // A clickable container keeps touches from reaching the main content underneath.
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
        // Inserts right above the main content. If the content view were not a child, indexOfChild
        // would return -1 and the popup would go to index 0, below every other view.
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

    /**
     * Non-string entries are kept in their text form, and blank entries are dropped.
     */
    private fun parsePermissions(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it) }.filter { it.isNotBlank() }
    }

    private fun parseTestDeviceIds(arr: JSONArray?): List<String> {
        if (arr == null) return emptyList()
        return (0 until arr.length()).mapNotNull { arr.optString(it) }.filter { it.isNotBlank() }
    }

    /**
     * A missing object gives all defaults, and a blank userAgent becomes null, so the WebView's
     * own user agent stays.
     */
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

    /**
     * Prepare a FileProvider URI in the cache dir for a web `<input capture>` request.
     */
    fun prepareWebCaptureUri(): Uri? {
        return try {
            // The millisecond timestamp gives each capture its own file name, and mkdirs only
            // makes sure cacheDir exists.
            val captureFile = java.io.File(cacheDir, "web_capture_${System.currentTimeMillis()}.jpg")
            captureFile.parentFile?.mkdirs()
            pendingWebCaptureFile = captureFile
            FileProvider.getUriForFile(this, "$packageName.fileprovider", captureFile)
        } catch (e: Exception) {
            Log.e("WebViewActivity", "File provider setup failed for <input capture>", e)
            pendingWebCaptureFile = null
            null
        }
    }

    /**
     * Tries the encrypted asset through ConfigCrypto first and, on any exception, the plain
     * config.json; if that also fails, the exception reaches the caller. The context parameter
     * lets attachBaseContext read the config before this activity's own context exists.
     */
    private fun readConfigJson(context: Context = this): String {
        return try {
            context.assets.open("www/runtime.cache").use { ConfigCrypto.decryptConfig(it) }.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            context.assets.open("www/config.json").bufferedReader().use { it.readText() }
        }
    }

    private fun readDisplayConfig(): DisplayConfig {
        return try {
            val jsonString = readConfigJson()
            val json = JSONObject(jsonString)

            // Alphas are clamped to 0–100, so 150 becomes 100. The two AdMob consent flags accept
            // only -1, 0 or 1, so 2 becomes -1. Only G, PG, T and MA are kept as the content
            // rating. UMP debugging needs both admobUseTestAds and umpDebugEnabled. A missing
            // primaryColor key gives "#00E5CC", while a config that cannot be read falls back to
            // the class default "#2196F3".
            DisplayConfig(
                mode = json.optString("mode", "local"),
                url = json.optString("url", ""),
                showHeader = json.optBoolean("showHeader", true),
                showActionBar = json.optBoolean("showActionBar", false),
                keepScreenOn = json.optBoolean("keepScreenOn", false),
                showCameraCutout = json.optBoolean("showCameraCutout", false),
                desktopMode = json.optBoolean("desktopMode", false),
                pullToRefresh = json.optBoolean("pullToRefresh", true),
                noInternetDialog = json.optBoolean("noInternetDialog", true),
                loadingIndicator = json.optBoolean("loadingIndicator", false),
                backHistoryNavigation = json.optBoolean("backHistoryNavigation", true),
                exitConfirmationDialog = json.optBoolean("exitConfirmationDialog", false),
                orientation = json.optString("orientation", "portrait"),
                primaryColor = json.optString("primaryColor", "#00E5CC"),
                hasSplash = json.optBoolean("hasSplash", false),
                splashBgColor = json.optString("splashBgColor", "#0F1318"),
                splashFadeOut = json.optBoolean("splashFadeOut", true),
                splashLoaderStyle = json.optString("splashLoaderStyle", "circle"),
                splashIconSize = json.optInt("splashIconSize", 120),
                splashIconRadius = json.optInt("splashIconRadius", 16),
                splashLoaderSize = json.optInt("splashLoaderSize", 48),
                splashSpacing = json.optInt("splashSpacing", 28),
                splashDuration = json.optInt("splashDuration", 2),
                splashLoaderThickness = json.optInt("splashLoaderThickness", 4),
                splashFadeDuration = json.optInt("splashFadeDuration", 400),
                splashLoaderColor = json.optString("splashLoaderColor", "#00E5CC"),
                splashFullScreen = json.optBoolean("splashFullScreen", false),
                splashHideLoader = json.optBoolean("splashHideLoader", false),
                colorMode = json.optString("colorMode", "auto"),
                webBackgroundColor = json.optString("webBackgroundColor", "#000000"),
                statusBarColor = json.optString("statusBarColor", ""),
                statusBarAlpha = (json.optInt("statusBarAlpha", 100)).coerceIn(0, 100),
                statusBarIcons = json.optString("statusBarIcons", "auto"),
                navBarColor = json.optString("navBarColor", ""),
                navBarAlpha = (json.optInt("navBarAlpha", 100)).coerceIn(0, 100),
                navBarIcons = json.optString("navBarIcons", "auto"),
                showWatermark = json.optBoolean("showWatermark", false),
                isPro = json.optBoolean("isPro", false),
                permissions = parsePermissions(json.optJSONArray("permissions")),
                webViewSettings = parseWebViewSettings(json.optJSONObject("webViewSettings")),
                admobChildDirectedTreatment = json.optInt("admobChildDirectedTreatment", -1).takeIf { it in -1..1 } ?: -1,
                admobUnderAgeOfConsent = json.optInt("admobUnderAgeOfConsent", -1).takeIf { it in -1..1 } ?: -1,
                admobMaxAdContentRating = json.optString("admobMaxAdContentRating", "").let { if (it in listOf("G", "PG", "T", "MA")) it else "" },
                umpDebugEnabled = json.optBoolean("admobUseTestAds", false) && json.optBoolean("umpDebugEnabled", false),
                umpDebugGeography = json.optString("umpDebugGeography", "DISABLED"),
                umpTestDeviceIds = parseTestDeviceIds(json.optJSONArray("umpTestDeviceIds")),
                admobEnabled = json.optBoolean("admobEnabled", false),
                admobAppId = json.optString("admobAppId", ""),
                admobBannerUnitId = json.optString("admobBannerUnitId", ""),
                admobInterstitialUnitId = json.optString("admobInterstitialUnitId", ""),
                admobRewardedUnitId = json.optString("admobRewardedUnitId", ""),
                admobBannerPosition = json.optString("admobBannerPosition", "bottom"),
                admobShowBannerOnStart = json.optBoolean("admobShowBannerOnStart", false),
                admobTestDeviceIds = parseTestDeviceIds(json.optJSONArray("admobTestDeviceIds")),
                admobAutoLoadInterstitial = json.optBoolean("admobAutoLoadInterstitial", false),
                admobAutoLoadRewarded = json.optBoolean("admobAutoLoadRewarded", false),
                admobUseTestAds = json.optBoolean("admobUseTestAds", false),
                admobBannerEnabled = json.optBoolean("admobBannerEnabled", false),
                admobInterstitialEnabled = json.optBoolean("admobInterstitialEnabled", false),
                admobRewardedEnabled = json.optBoolean("admobRewardedEnabled", false),
                admobInterstitialIntervalSeconds = json.optInt("admobInterstitialIntervalSeconds", 0),
                admobInterstitialPageCount = json.optInt("admobInterstitialPageCount", 0),
                pdfReaderJson = json.optJSONObject("pdfReader")?.toString() ?: ""
            )
        } catch (e: Exception) {
            // Any failure to read or parse the config gives a DisplayConfig with every field at
            // its default.
            DisplayConfig()
        }
    }

    /**
     * Reads "content" and "file" URIs only; any other scheme is "unreadable_uri". The size is
     * checked while reading: 16 MB is 256 full 64 KB chunks, so a longer file stops with
     * "file_too_large" on the chunk that passes the limit.
     */
    private fun readUriContentResult(uri: Uri): UriReadResult {
        return try {
            val maxBytes = 16 * 1024 * 1024 // 16 MB limit

            val inputStream = when (uri.scheme) {
                "content" -> contentResolver.openInputStream(uri)
                "file"    -> uri.path?.let { File(it).inputStream() }
                else      -> null
            } ?: return UriReadResult.Error("unreadable_uri")

            inputStream.use { stream ->
                val out = java.io.ByteArrayOutputStream()
                val buf = ByteArray(65_536)
                var n: Int
                var total = 0L
                // The loop ends when read returns -1 at the end of the stream, or 0.
                while (stream.read(buf).also { n = it } > 0) {
                    total += n
                    if (total > maxBytes) return UriReadResult.Error("file_too_large")
                    out.write(buf, 0, n)
                }
                val b64 = android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
                UriReadResult.Content(b64)
            }
        } catch (e: Exception) {
            Log.e("WebViewActivity", "readUriContentResult failed", e)
            UriReadResult.Error(e.message ?: "read_failed")
        }
    }

    /**
     * Duplicates are removed after mapping, so ["CAMERA","CAMERA","INTERNET"] (full permission
     * names) leads to one CAMERA request, while INTERNET is dropped because toRuntimePermission
     * returns null for it.
     */
    private fun requestLaunchPermissions(perms: List<String>) {
        if (perms.isEmpty()) return
        val runtimePerms = perms.mapNotNull { toRuntimePermission(it) }
        val needed = runtimePerms.distinct()
        if (needed.isNotEmpty()) launchPermissionsLauncher.launch(needed.toTypedArray())
    }

    /**
     * Resolve a configured bar colour string to an ARGB int. When the string
     * does not parse and [autoIfMainBar] is set while `showActionBar` is on,
     * the primary colour is used; otherwise the result is black.
     */
    private fun resolveBarColor(value: String, autoIfMainBar: Boolean): Int {
        parseBarColor(value)?.let { return it }
        if (autoIfMainBar && displayConfig.showActionBar) {
            parseBarColor(displayConfig.primaryColor)?.let { return it }
        }
        return Color.BLACK
    }

    // UI-thread results of saveBytesToDownloads
    private fun notifyDownloadSaved(fileName: String) {
        androidApi.onDownloadResult(fileName, true, null)
        Toast.makeText(this, getString(R.string.download_completed, fileName), Toast.LENGTH_SHORT).show()
    }

    /**
     * Reports success with the marker "saved_to_app_storage", so the page knows the file is in
     * app-specific storage, not the public Downloads folder.
     */
    private fun notifyDownloadSavedToAppStorage(fileName: String) {
        androidApi.onDownloadResult(fileName, true, "saved_to_app_storage")
        Toast.makeText(this, getString(R.string.download_completed, fileName), Toast.LENGTH_SHORT).show()
    }

    /**
     * The page gets the first error's message, then the fallback's, then "save_failed"; the toast
     * shows the fallback's message.
     */
    private fun notifyDownloadFailed(fileName: String, error: Exception, fallbackError: Exception) {
        androidApi.onDownloadResult(fileName, false, error.message ?: fallbackError.message ?: "save_failed")
        Toast.makeText(
            this,
            getString(R.string.download_failed, fallbackError.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
    // -----------------------------
    // Splash
    // -----------------------------
    private fun setupSplash() {
        // Without a splash both the custom container and the image view are hidden, and no
        // dismissal is scheduled.
        if (!displayConfig.hasSplash) {
            findViewById<View>(R.id.splash_container)?.visibility = View.GONE
            splashView.visibility = View.GONE
            return
        }

        splashStartTime = System.currentTimeMillis()

        // The custom splash is scheduled to close after at least 10 s; onPageFinished replaces
        // that with the configured duration once the page has loaded.
        val minTotalMs = 10_000L               // minimum total splash duration
        val userDelayMs = displayConfig.splashDuration.coerceIn(1, 15) * 1000L

        val splashContainer = findViewById<View>(R.id.splash_container)
        val splashIconView = findViewById<ImageView>(R.id.splash_icon_view)
        val splashSpacingView = findViewById<View>(R.id.splash_spacing_view)
        val splashLoaderCircle = findViewById<ImageView>(R.id.splash_loader_circle)
        val splashLoaderBar = findViewById<ProgressBar>(R.id.splash_loader_bar)

        // Without the custom layout, splash.png fills the image view and closes after the
        // configured duration only.
        if (splashContainer == null || splashIconView == null) {
            // Fall back to the full-screen splash view (no custom UI available)
            try {
                splashView.setImageDrawable(null)
                val ins = assets.open("www/splash.png")
                val d = Drawable.createFromStream(ins, null)
                splashView.setImageDrawable(d)
                splashView.visibility = View.VISIBLE
                splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
                splashDismissRunnable = Runnable {
                    hideSplash()
                }
                splashHandler.postDelayed(splashDismissRunnable!!, userDelayMs)
            } catch (_: Exception) {
                splashView.visibility = View.GONE
            }
            return
        }

        try {
            // Background color
            val bg = try {
                Color.parseColor(displayConfig.splashBgColor)
            } catch (_: Exception) {
                Color.parseColor("#0F1318")
            }

            splashContainer.setBackgroundColor(bg)

            // Loader color, falling back to the primary color.
            val loaderColor = try {
                Color.parseColor(displayConfig.splashLoaderColor)
            } catch (_: Exception) {
                try {
                    Color.parseColor(displayConfig.primaryColor)
                } catch (_: Exception) {
                    Color.parseColor("#00E5CC")
                }
            }

            // Sizes in dp converted to px
            val density = resources.displayMetrics.density
            // dp values are multiplied by the screen density, so a 120 dp icon at density 2.75 is
            // 330 px.
            val iconSizePx = (displayConfig.splashIconSize * density).toInt()
            val iconRadiusPx = displayConfig.splashIconRadius * density
            val spacingPx = (displayConfig.splashSpacing * density).toInt()
            val loaderCirclePx = (displayConfig.splashLoaderSize * density).toInt()
            // The loader thickness is clamped to 2–24 dp before it is converted.
            val loaderBarPx = (displayConfig.splashLoaderThickness.coerceIn(2, 24) * density).toInt()

            // Full-screen mode shows splash.png cropped to fill the screen, with only the loader,
            // if any, drawn over it.
            if (displayConfig.splashFullScreen) {
                // Full-screen splash: hide icon/spacing and fill the screen with splash.png.
                splashIconView.visibility = View.GONE
                splashSpacingView?.visibility = View.GONE

                try {
                    assets.open("www/splash.png").use { input ->
                        splashView.setImageDrawable(Drawable.createFromStream(input, null))
                        splashView.scaleType = ImageView.ScaleType.CENTER_CROP
                        splashView.visibility = View.VISIBLE
                    }
                } catch (_: Exception) {
                    splashView.visibility = View.GONE
                }

                // Hiding the loader also hides the splash content container, so nothing is drawn
                // over the image.
                if (displayConfig.splashHideLoader) {
                    (splashLoaderCircle?.drawable as? CircularProgressDrawable)?.stop()
                    splashLoaderCircle?.visibility = View.GONE
                    splashLoaderBar?.visibility = View.GONE
                    // Hide the loader container too
                    findViewById<View>(R.id.splash_content)?.visibility = View.GONE
                } else {
                    findViewById<View>(R.id.splash_content)?.visibility = View.VISIBLE
                    configureLoader(
                        context = this,
                        circle = splashLoaderCircle,
                        bar = splashLoaderBar,
                        circleSizePx = loaderCirclePx,
                        barThicknessPx = loaderBarPx,
                        color = loaderColor,
                        spacingView = splashSpacingView,
                    )
                }
            } else {
                // The centred mode shows the image as an icon of the configured size with rounded
                // corners, followed by the spacing and the loader.
                splashView.visibility = View.GONE
                findViewById<View>(R.id.splash_content)?.visibility = View.VISIBLE

                // Icon size in dp -> px
                val iconParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
                iconParams.gravity = Gravity.CENTER_HORIZONTAL
                splashIconView.layoutParams = iconParams
                // Corner radius applied via outline provider.
                splashIconView.outlineProvider = SplashOutlineProvider(iconRadiusPx)
                splashIconView.clipToOutline = true

                // Spacing
                splashSpacingView?.layoutParams =
                    LinearLayout.LayoutParams(1, spacingPx)

                // Configure loader style: circle spinner (default), horizontal bar or none.
                configureLoader(
                    context = this,
                    circle = splashLoaderCircle,
                    bar = splashLoaderBar,
                    circleSizePx = loaderCirclePx,
                    barThicknessPx = loaderBarPx,
                    color = loaderColor,
                    spacingView = splashSpacingView,
                )

                // Load splash.png into the icon view (assets/www/splash.png)
                try {
                    // If splash.png is missing, the icon and the spacing are both hidden, and only
                    // the loader stays.
                    assets.open("www/splash.png").use { input ->
                        splashIconView.setImageDrawable(Drawable.createFromStream(input, null))
                        splashIconView.visibility = View.VISIBLE
                    }
                } catch (_: Exception) {
                    splashIconView.visibility = View.GONE
                    splashSpacingView?.visibility = View.GONE
                }
            }

            // Show container
            splashContainer.visibility = View.VISIBLE
            // Alpha is reset because a previous fade-out in hideSplash leaves the container at 0.
            splashContainer.alpha = 1f

            // Decide dismiss timing
            splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
            splashDismissRunnable = Runnable {
                hideSplash()
            }

            // With splashDuration 3 the delay is 10 s; with 15 it is 15 s.
            val totalDelay = maxOf(userDelayMs, minTotalMs)
            splashHandler.postDelayed(splashDismissRunnable!!, totalDelay)

        } catch (_: Exception) {
            // Always fallback safely
            splashContainer.visibility = View.GONE
            splashView.visibility = View.GONE
        }
    }

    /**
     * Does nothing while a dialog is already shown or the activity is finishing or destroyed. The
     * dialog's action reloads only when the device is online, and then dismisses it and clears
     * lastPageLoadFailed; otherwise it shows a short toast.
     */
    internal fun showNoInternetDialog() {
        if (noInternetDialog?.isShowing == true || isFinishing || isDestroyed) return
        noInternetDialog = IosDialogHelper.showNoInternet(this) {
            if (isNetworkConnected()) {
                noInternetDialog?.dismiss()
                noInternetDialog = null
                lastPageLoadFailed = false
                val next = if (displayConfig.mode == "url") {
                    displayConfig.url
                } else {
                    "https://appassets.androidplatform.net/assets/www/index.html"
                }
                webView.loadUrl(next)
            } else {
                Toast.makeText(this, R.string.ios_dialog_no_internet_title, Toast.LENGTH_SHORT).show()
            }
        }
    }

    /**
     * Only full permission names are recognised. POST_NOTIFICATIONS is returned only on API 33+,
     * the two storage permissions only on API 28 and below, and ACTIVITY_RECOGNITION only on API
     * 29+; every other name gives null and is not requested.
     */
    private fun toRuntimePermission(name: String): String? {
        return when (name) {
            Manifest.permission.RECORD_AUDIO -> name
            Manifest.permission.CAMERA -> name
            Manifest.permission.ACCESS_FINE_LOCATION -> name
            Manifest.permission.ACCESS_COARSE_LOCATION -> name
            Manifest.permission.POST_NOTIFICATIONS -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) name else null
            Manifest.permission.READ_EXTERNAL_STORAGE -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) name else null
            Manifest.permission.WRITE_EXTERNAL_STORAGE -> if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) name else null
            Manifest.permission.READ_PHONE_STATE -> name
            Manifest.permission.ACTIVITY_RECOGNITION -> if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) name else null
            else -> null
        }
    }

    /**
     * Unbinding errors are ignored so that cleanup cannot throw from a capture callback.
     */
    private fun unbindCamera(provider: ProcessCameraProvider?) {
        if (provider != null) {
            try {
                provider.unbindAll()
            } catch (e: Exception) {
            }
        }
    }

    /**
     * Waits for the camera provider through a listener on the main thread, binds only an
     * ImageCapture use to the front camera, and unbinds again after the capture. Both capture
     * callbacks run on the main thread. A missing or empty output file is reported as
     * "capture_file_missing".
     */
    fun captureFrontPhoto(callbackId: String) {
        val photoFile = File(cacheDir, "capture_front_${System.currentTimeMillis()}.jpg")
        try {
            photoFile.parentFile?.mkdirs()
            val providerFuture = ProcessCameraProvider.getInstance(this)
            val listener = Runnable {
                var provider: ProcessCameraProvider? = null
                try {
                    provider = providerFuture.get()
                    val cameraProvider = provider ?: error("camera_provider_unavailable")
                    val imageCapture = ImageCapture.Builder()
                        .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                        .build()
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        imageCapture
                    )
                    val output = ImageCapture.OutputFileOptions.Builder(photoFile).build()
                    imageCapture.takePicture(
                        output,
                        ContextCompat.getMainExecutor(this),
                        object : ImageCapture.OnImageSavedCallback {
                            override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                                unbindCamera(cameraProvider)
                                if (photoFile.exists() && photoFile.length() > 0L) {
                                    deliverPhotoFile(callbackId, photoFile)
                                } else {
                                    androidApi.onCameraResult(
                                        callbackId,
                                        false,
                                        null,
                                        "capture_file_missing"
                                    )
                                }
                            }

                            override fun onError(exception: ImageCaptureException) {
                                unbindCamera(cameraProvider)
                                runCatching { photoFile.delete() }
                                androidApi.onCameraResult(
                                    callbackId,
                                    false,
                                    null,
                                    exception.message ?: "front_capture_failed"
                                )
                            }
                        }
                    )
                } catch (t: Throwable) {
                    // Any failure before the capture starts unbinds a provider if one was obtained
                    // and deletes the unused file.
                    unbindCamera(provider)
                    runCatching { photoFile.delete() }
                    androidApi.onCameraResult(callbackId, false, null, t.message ?: "front_camera_unavailable")
                }
            }
            // The listener runs on the main executor, so binding to this activity's lifecycle
            // happens on the UI thread.
            providerFuture.addListener(listener, ContextCompat.getMainExecutor(this))
        } catch (e: Exception) {
            Log.e("WebViewActivity", "captureFrontPhoto failed", e)
            runCatching { photoFile.delete() }
            androidApi.onCameraResult(callbackId, false, null, e.message ?: "front_camera_unavailable")
        }
    }

    /**
     * The front camera always needs the CAMERA permission, and fails with
     * "camera_permission_not_declared" when the manifest lacks it. For the capture intent, an app
     * that declares CAMERA must hold it before launching; without the declaration the intent is
     * launched straight away.
     */
    fun capturePhoto(callbackId: String, front: Boolean) {
        pendingCameraFront = front
        val hasCameraPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (front) {
            if (!hasCameraPermission) {
                if (isCameraPermissionDeclared()) {
                    pendingCameraCallbackId = callbackId
                    pendingPermission = Manifest.permission.CAMERA
                    permissionLauncher.launch(Manifest.permission.CAMERA)
                    return
                }
                androidApi.onCameraResult(callbackId, false, null, "camera_permission_not_declared")
                return
            }
            captureFrontPhoto(callbackId)
            return
        }
        if (isCameraPermissionDeclared() && !hasCameraPermission) {
            pendingCameraCallbackId = callbackId
            pendingPermission = Manifest.permission.CAMERA
            permissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        launchCameraIntent(callbackId)
    }

    /**
     * The content is kept until the user chooses a location; only the file name goes to the
     * picker.
     */
    fun createFile(fileName: String, mimeType: String, content: String, callbackId: String) {
        pendingWriteCallbackId = callbackId
        pendingWriteContent = content
        createDocumentLauncher.launch(fileName)
    }


    /**
     * Returns empty insets before the WebView exists or while it is not attached to a window.
     */
    fun getSystemBarInsets(): Insets {
        if (!::webView.isInitialized) return Insets.NONE
        val insets = ViewCompat.getRootWindowInsets(webView) ?: return Insets.NONE
        return insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
    }

    /**
     * Returns 0 without a visible toolbar and its measured height once it is laid out. Before
     * layout it estimates the theme's actionBarSize, or 56 dp, plus the status bar inset when the
     * bars are shown; for example 112 + 48 = 160 px at density 2.
     */
    fun getTopActionBarHeight(): Int {
        if (!displayConfig.showActionBar) return 0
        val bar = toolbar ?: return 0
        if (bar.visibility != View.VISIBLE) return 0
        val height = bar.height
        if (height > 0) return height

        // Not laid out yet: fall back to the theme's action bar size.
        val value = TypedValue()
        val baseHeight = if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        } else {
            (56 * resources.displayMetrics.density).toInt()
        }
        val statusBarInset = if (displayConfig.showHeader) {
            ViewCompat.getRootWindowInsets(bar)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        } else {
            0
        }
        return baseHeight + statusBarInset
    }

    /**
     * Pending fields are stored before the launch because the result handler reads them. Both
     * launch failures clear them and report "no_camera_app" or the exception message.
     */
    fun launchCameraIntent(callbackId: String) {
        try {
            val file = File(cacheDir, "capture_${System.currentTimeMillis()}.jpg")
            file.parentFile?.mkdirs()
            pendingPhotoFile = file
            pendingCameraCallbackId = callbackId
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            takePictureLauncher.launch(uri)
        } catch (e: ActivityNotFoundException) {
            Log.e("WebViewActivity", "capturePhoto: no camera application available", e)
            pendingCameraCallbackId = null
            pendingPhotoFile = null
            androidApi.onCameraResult(callbackId, false, null, "no_camera_app")
        } catch (e: Exception) {
            Log.e("WebViewActivity", "capturePhoto launch failed", e)
            pendingCameraCallbackId = null
            pendingPhotoFile = null
            androidApi.onCameraResult(callbackId, false, null, e.message ?: "launch_failed")
        }
    }

    /**
     * Light status and navigation bar appearance means dark icons. The cache key is showHeader
     * plus the two icon choices, and since appliedBarsSignature starts null, the first call always
     * applies.
     */
    private fun updateSystemBarsAppearance(isDark: Boolean) {
        val isStatusScrimActive = isStatusBarScrimActive()
        val isNavScrimActive = isNavBarScrimActive()

        val statusBg = resolveBarColor(displayConfig.statusBarColor, true)
        val navBg = resolveBarColor(displayConfig.navBarColor, false)

        val statusUseDarkIcons =
            barShouldUseDarkIcons(displayConfig.statusBarIcons, statusBg, isStatusScrimActive, isDark)
        val navUseDarkIcons =
            barShouldUseDarkIcons(displayConfig.navBarIcons, navBg, isNavScrimActive, isDark)

        // Only reapply when the bar appearance actually changed.
        val signature = listOf(displayConfig.showHeader, statusUseDarkIcons, navUseDarkIcons)
        if (signature == appliedBarsSignature) return
        appliedBarsSignature = signature

        val controller = WindowInsetsControllerCompat(window, window.decorView)

        controller.isAppearanceLightStatusBars = statusUseDarkIcons
        controller.isAppearanceLightNavigationBars = navUseDarkIcons

        // Hiding the bars lets a swipe show them for a moment; this method never shows them again
        // itself.
        if (!displayConfig.showHeader) {
            controller.hide(WindowInsetsCompat.Type.statusBars() or WindowInsetsCompat.Type.navigationBars())
            controller.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        }
    }

    /**
     * Resolves the WebView background colour.
     *
     * Priority: webBackgroundColor > splashBgColor > dark/light fallback.
     * Stored in currentWebBgColor and applied to the WebView and its containers.
     */
    private fun updateWebBackgroundColor(isDark: Boolean) {
        currentWebBgColor = try {
            val hex = when {
                displayConfig.webBackgroundColor.isNotBlank() &&
                    displayConfig.webBackgroundColor != "#000000" -> displayConfig.webBackgroundColor
                displayConfig.hasSplash && displayConfig.splashBgColor.isNotBlank() -> displayConfig.splashBgColor
                isDark -> "#000000"
                else -> "#FFFFFF"
            }
            Color.parseColor(if (hex.startsWith("#")) hex else "#$hex")
        } catch (e: Exception) {
            if (isDark) Color.BLACK else Color.WHITE
        }

        // Apply to the WebView immediately.
        if (::webView.isInitialized) webView.setBackgroundColor(currentWebBgColor)
        // Also update the container wrappers.
        swipeRefreshLayout?.setBackgroundColor(currentWebBgColor)
        findViewById<LinearLayout>(R.id.main_content_container)?.setBackgroundColor(currentWebBgColor)
    }

    /**
     * Runs before onCreate, when displayConfig is not yet set. For "dark" or "light" only the
     * night bits of uiMode are replaced, and every other configuration field of the base context
     * is kept.
     */
    @SuppressLint("SetJavaScriptEnabled")
    override fun attachBaseContext(newBase: Context) {
        // Apply the configured colour mode before resources are created. displayConfig is
        // not initialised yet at this point, so the mode is read straight from config.json;
        // with no override nothing is touched (follow-system behaviour).
        val colorMode = runCatching {
            JSONObject(readConfigJson(newBase)).optString("colorMode", "auto")
        }.getOrDefault("auto")
        val context = if (colorMode == "dark" || colorMode == "light") {
            val overridden = Configuration(newBase.resources.configuration)
            overridden.uiMode = (overridden.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                (if (colorMode == "dark") Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
            newBase.createConfigurationContext(overridden)
        } else newBase
        super.attachBaseContext(context)
    }

    /**
     * With "dark" or "light" the forced mode is kept whatever the system does. With "auto" the new
     * system night mode updates the WebView darkening, the background colour and the bar icons.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val colorMode = displayConfig.colorMode
        val isDark = when (colorMode) {
            "dark" -> true
            "light" -> false
            // "auto": follow the system dark mode dynamically
            else -> (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        }
        applyDarkMode(isDark)
        updateWebBackgroundColor(isDark)
        updateSystemBarsAppearance(isDark)
    }

    /** Native file picker — opens the system document picker for the given MIME type. */
    fun pickFile(mimeType: String, callbackId: String) {
        pendingFileCallbackId = callbackId
        pickFileLauncher.launch(mimeType)
    }

    /** Launches the Android print dialog for the current page. */
    internal fun printCurrentPage(): String? {
        if (isFinishing || isDestroyed || !::webView.isInitialized || !pageLoadFinished || lastPageLoadFailed) {
            Log.w("WebViewActivity", "Printing requested before page is ready")
            Toast.makeText(this, R.string.print_launch_failed, Toast.LENGTH_SHORT).show()
            return "page_not_ready"
        }
        if (activePrintJob?.run { !isCompleted && !isCancelled && !isFailed } == true) {
            // Do not reset JS isPrinting for an already-open dialog.
            Toast.makeText(this, R.string.print_in_progress, Toast.LENGTH_SHORT).show()
            return "print_in_progress"
        }
        return try {
            val printManager = getSystemService(Context.PRINT_SERVICE) as? PrintManager
                ?: throw IllegalStateException("Print service unavailable")
            // The job name is the page title, cut to 120 characters, or the app name when the
            // title is blank.
            val jobName = getWebView().title
                ?.takeIf { !it.isNullOrBlank() }
                ?.take(120)
                ?: getString(R.string.app_name).take(120)
            val adapter = getWebView().createPrintDocumentAdapter(jobName)
            // The job is kept so that the next request can see whether it is still running.
            activePrintJob = checkNotNull(printManager.print(jobName, adapter, PrintAttributes.Builder().build()))
            Log.d("WebViewActivity", "Android print dialog opened")
            null
        } catch (e: Exception) {
            Log.w("WebViewActivity", "Unable to open Android printing", e)
            Toast.makeText(this, R.string.print_launch_failed, Toast.LENGTH_SHORT).show()
            "launch_failed"
        }
    }

    /** Launches the stable Activity Result permission launcher. */
    fun requestPermission(permission: String, callbackId: String) {
        pendingPermissionCallbackId = callbackId
        pendingPermission = permission
        permissionLauncher.launch(permission)
    }

    /**
     * Launches the stable Activity Result launcher for batch permissions.
     * All permissions are requested in a single dialog.
     */
    fun requestPermissions(permissions: Array<String>, callbackId: String) {
        pendingPermissionsCallbackId = callbackId
        multiplePermissionsLauncher.launch(permissions)
    }

    /** Saves bytes to Downloads (MediaStore on Q+, legacy on P-). */
    fun saveBytesToDownloads(bytes: ByteArray, fileName: String, mimeType: String) {
        try {
            var savedToMediaStore = false
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    val collection = MediaStore.Downloads.EXTERNAL_CONTENT_URI
                    val cv = ContentValues().apply {
                        put(MediaStore.MediaColumns.DISPLAY_NAME, fileName)
                        put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
                        put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
                        put(MediaStore.MediaColumns.IS_PENDING, 1)
                    }
                    val uri = contentResolver.insert(collection, cv)
                    if (uri != null) {
                        contentResolver.openOutputStream(uri)?.use { it.write(bytes) }
                        cv.clear()
                        cv.put(MediaStore.MediaColumns.IS_PENDING, 0)
                        contentResolver.update(uri, cv, null, null)
                        savedToMediaStore = true
                    }
                } catch (e: Exception) {
                    Log.w("WebViewActivity", "MediaStore Q insert failed, attempting fallback: " + e.message)
                }
            }
            if (!savedToMediaStore) {
                // Legacy fallback
                val downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                downloadsDir.mkdirs()
                resolveInsideDir(downloadsDir, fileName).writeBytes(bytes)
            }
            runOnUiThread { notifyDownloadSaved(fileName) }
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Failed to save file to downloads", e)
            try {
                // Final fallback: app-private external files directory
                val dirFallback = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                resolveInsideDir(dirFallback, fileName).writeBytes(bytes)
                runOnUiThread { notifyDownloadSavedToAppStorage(fileName) }
            } catch (e2: Exception) {
                runOnUiThread { notifyDownloadFailed(fileName, e, e2) }
            }
        }
    }

    /** Resolves [name] against [dir] and rejects results that fall outside [dir]. */
    private fun resolveInsideDir(dir: File, name: String): File {
        val base = dir.canonicalFile
        val target = File(base, name).canonicalFile
        if (!target.path.startsWith(base.path + File.separator)) {
            throw IllegalArgumentException("Invalid file name: $name")
        }
        return target
    }

    // -----------------------------
    // Camera preview (CameraX)
    // -----------------------------
    /** Shows the camera preview when the camera permission is granted. */
    fun startCameraPreview() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            androidApi.onCameraPreviewResult(false, false, "permission_denied")
            return
        }
        previewView.visibility = View.VISIBLE
        val cameraProviderFuture = ProcessCameraProvider.getInstance(this)
        cameraProviderFuture.addListener({
            try {
                // Check if activity is still alive before binding
                if (isFinishing || isDestroyed) {
                    Log.w("WebViewActivity", "startCameraPreview: activity finishing, skipping")
                    previewView.visibility = View.GONE
                    return@addListener
                }
                val cameraProvider = cameraProviderFuture.get()
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(previewView.surfaceProvider) }
                val imageCapture = ImageCapture.Builder()
                    .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                    .build()
                val cameraSelector = when (androidApi.cameraFacingMode.uppercase()) {
                    "FRONT", "USER" -> CameraSelector.DEFAULT_FRONT_CAMERA
                    else -> CameraSelector.DEFAULT_BACK_CAMERA
                }
                cameraProvider.unbindAll()
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageCapture)
                androidApi.onCameraPreviewResult(true, false, null)
            } catch (e: Exception) {
                Log.e("WebViewActivity", "Camera preview failed", e)
                previewView.visibility = View.GONE
                val reason = when {
                    e.message?.contains("permission", ignoreCase = true) == true -> "permission_denied"
                    e.message?.contains("device", ignoreCase = true) == true -> "device_unavailable"
                    else -> "preview_failed"
                }
                androidApi.onCameraPreviewResult(false, false, reason)
            }
        }, ContextCompat.getMainExecutor(this))
    }

    /**
     * getInstance().get() blocks the UI thread until the provider is ready. The page is told the
     * preview stopped even when unbinding failed.
     */
    fun stopCameraPreview() {
        previewView.visibility = View.GONE
        try { ProcessCameraProvider.getInstance(this).get().unbindAll() }
        catch (e: Exception) { Log.w("WebViewActivity", "stopCameraPreview unbind failed", e) }
        androidApi.onCameraPreviewResult(true, false, null)
    }

    /** Reserves 50dp of padding at the top or bottom for the banner, or clears it. */
    fun updateBannerPadding(show: Boolean, top: Boolean) {
        val dp = if (show) (50 * resources.displayMetrics.density).toInt() else 0
        if (top) bannerPaddingTop = dp else bannerPaddingBottom = dp
        runOnUiThread { applyBannerLayout() }
    }

    /**
     * Starts the intent, targeting the given package when it is installed.
     */
    private fun launchExternalApp(intent: Intent, packageName: String? = null): Boolean {
        return try {
            if (!packageName.isNullOrBlank() && isPackageInstalled(packageName)) {
                intent.setPackage(packageName)
            }
            startActivity(intent)
            true
        } catch (_: Exception) {
            false
        }
    }
}

/**
 * Sets up the splash loader from the activity's splashLoaderStyle: "bar" shows a bar 2.5 times the
 * circle size wide and at least 2 px thick, "none" hides the loader and the spacing, and any other
 * value shows a circular spinner.
 */
private fun configureLoader(
    context: WebViewActivity,
    circle: ImageView?,
    bar: ProgressBar?,
    circleSizePx: Int,
    barThicknessPx: Int,
    color: Int,
    spacingView: View?,
) {
    val style = context.displayConfig.splashLoaderStyle
    when (style) {
        "bar" -> {
            (circle?.drawable as? CircularProgressDrawable)?.stop()
            circle?.visibility = View.GONE
            bar?.visibility = View.VISIBLE
            bar?.layoutParams = LinearLayout.LayoutParams(
                (circleSizePx * 2.5f).toInt(),
                if (barThicknessPx < 2) 2 else barThicknessPx,
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            bar?.indeterminateTintList = ColorStateList.valueOf(color)
        }
        "none" -> {
            (circle?.drawable as? CircularProgressDrawable)?.stop()
            circle?.visibility = View.GONE
            bar?.visibility = View.GONE
            spacingView?.visibility = View.GONE
        }
        else -> {
            circle?.visibility = View.VISIBLE
            bar?.visibility = View.GONE
            circle?.layoutParams = LinearLayout.LayoutParams(circleSizePx, circleSizePx).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // The stroke is kept between 2 px and a third of the circle size, and the radius
            // leaves room for the stroke plus 4 px. A 96 px circle with an 8 px stroke gets a
            // radius of 36 px, and never less than 4.
            val strokeWidthPx = barThicknessPx.toFloat().coerceIn(2f, circleSizePx / 3f)
            val radius = maxOf(4f, circleSizePx / 2f - strokeWidthPx - 4f)
            val drawable = CircularProgressDrawable(context).apply {
                setStrokeWidth(strokeWidthPx)
                centerRadius = radius
                setColorSchemeColors(color)
                start()
            }
            circle?.setImageDrawable(drawable)
        }
    }
}
