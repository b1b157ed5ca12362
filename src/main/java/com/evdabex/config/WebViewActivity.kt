package com.evdabex.config

import android.app.Dialog
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.print.PrintJob
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.GeolocationPermissions
import android.webkit.JavascriptInterface
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.graphics.ColorUtils
import androidx.core.graphics.Insets
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.webkit.WebSettingsCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewFeature
import com.google.common.util.concurrent.ListenableFuture
import java.io.File
import java.util.Locale
import java.util.concurrent.ExecutorService
import org.json.JSONObject

class WebViewActivity : ComponentActivity() {

    class PullRefreshGuard {
        @Volatile
        var blocked: Boolean = false
            @JavascriptInterface set
    }

    private var activePrintJob: PrintJob? = null
    internal var adMobBridge: AdMobBridge? = null
    internal lateinit var androidApi: AndroidAPI
    private var appliedBarsSignature: Any? = null
    internal var assetLoader: WebViewAssetLoader? = null
    private var bannerPaddingBottom: Int = 0
    private var bannerPaddingTop: Int = 0
    private lateinit var cameraExecutor: ExecutorService
    internal var customVideoView: View? = null
    internal var customViewCallback: WebChromeClient.CustomViewCallback? = null
    internal lateinit var displayConfig: DisplayConfig
    private var downloadListener: DownloadListener? = null
    internal lateinit var fileChooserLauncher: ActivityResultLauncher<Intent>
    internal var filePathCallback: ValueCallback<Array<Uri>>? = null
    private var fullBleedUnderStatusBar: Boolean = false
    internal var lastBottomBarInset: Int = 0
    internal var lastPageLoadFailed = false
    internal var lastTopBarInset: Int = 0
    private var launchDeepLink: String? = null
    private var mainChromeClient: WebChromeClient? = null
    internal var mainWebViewClient: WebViewClient? = null
    private var navBarScrim: View? = null
    internal var noInternetDialog: Dialog? = null
    internal var pageLoadFinished = false
    private var pdfDocument: w2.r_2? = null
    private var pendingCameraCallbackId: String? = null
    private var pendingCameraFront: Boolean = false
    private var pendingFileCallbackId: String? = null
    internal var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    internal var pendingGeolocationOrigin: String? = null
    private var pendingPdfSave: File? = null
    private var pendingPermission: String? = null
    private var pendingPermissionCallbackId: String? = null
    private var pendingPermissionsCallbackId: String? = null
    private var pendingPhotoFile: File? = null
    internal var pendingWebCaptureFile: File? = null
    internal var pendingWebPermissionRequest: PermissionRequest? = null
    private var pendingWriteCallbackId: String? = null
    private var pendingWriteContent: String? = null
    private var popupContainer: FrameLayout? = null
    internal var popupWebView: WebView? = null
    private lateinit var previewView: PreviewView
    internal lateinit var progressBar: ProgressBar
    internal var splashDismissRunnable: Runnable? = null
    internal var splashStartTime = 0L
    private var splashView: ImageView? = null
    private var statusBarScrim: View? = null
    internal lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private var toolbar: View? = null
    private var toolbarTitle: TextView? = null

    lateinit var webView: WebView
        private set

    private val pullRefreshGuard = PullRefreshGuard()
    private var configuredOrientation: Int = -1
    private var popupInsets: Insets = Insets.NONE

    // Dispatches a named CustomEvent with the given detail to the page.
    private val jsEventEmitter: (String, JSONObject) -> Unit = { event, detail ->
        runOnUiThread {
            // Events can be emitted before webView is assigned, and reading an unset lateinit
            // would throw, so such events are dropped. The name goes through JSONObject.quote and
            // the detail is inlined as JSON; for "ready" with {"a":1} the script is
            // window.dispatchEvent(new CustomEvent("ready", { detail: {"a":1} })).
            if (::webView.isInitialized) {
                webView.evaluateJavascript(
                    "window.dispatchEvent(new CustomEvent(${JSONObject.quote(event)}, { detail: $detail }));",
                    null
                )
            }
        }
    }

    private var cachedUserAgent: String = ""
    internal val splashHandler = Handler(Looper.getMainLooper())
    internal val pageLoadHandler = Handler(Looper.getMainLooper())
    internal val pageLoadTimeoutRunnable = Runnable {
        if (!pageLoadFinished) {
            Log.w("WebViewActivity", "Page load timed out")
            lastPageLoadFailed = true
        }
    }
    internal var currentWebBgColor: Int = Color.BLACK

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val action = pendingPermission
        // The pending action is cleared before the result is handled, so a later request never
        // sees a stale one.
        pendingPermission = null
        if (granted) {
            when (action) {
                "camera" -> startCameraPreview()
            }
        } else if (action != null) {
            if (action == "camera") androidApi.onCameraError("cameraPermissionDenied")
        }
    }

    internal val webPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val request = pendingWebPermissionRequest
        pendingWebPermissionRequest = null
        if (request == null) return@registerForActivityResult
        // An empty result map counts as a denial. Every requested permission must be granted
        // before the web request is granted with all of its resources.
        val granted = results.isNotEmpty() && results.values.all { it }
        runOnUiThread {
            if (granted) request.grant(request.resources) else request.deny()
        }
    }

    internal val geolocationPermissionLauncher: ActivityResultLauncher<Array<String>> = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val callback = pendingGeolocationCallback
        val origin = pendingGeolocationOrigin
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
        if (callback != null && origin != null) {
            // Either fine or coarse location is enough. Passing retain = false means the origin is
            // not remembered, so the page is asked again next time.
            callback.invoke(origin, results.values.any { it }, false)
        }
    }

    private val multiplePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        val callbackId = pendingPermissionsCallbackId
        pendingPermissionsCallbackId = null
        if (callbackId == null) return@registerForActivityResult
        androidApi.onPermissionsResult(callbackId, JSONObject(results))
    }

    /**
     * The launch-time permission result is only logged and triggers nothing else.
     */
    private val launchPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results ->
        Log.d("WebViewActivity", "Launch permissions result: $results")
    }

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val callbackId = pendingCameraCallbackId
        val file = pendingPhotoFile
        pendingCameraCallbackId = null
        pendingPhotoFile = null
        // A result is ignored unless both the callback id and the target file are still pending.
        // On cancel the empty temp file is deleted before the page is told.
        if (callbackId == null || file == null) return@registerForActivityResult
        if (success) {
            deliverPhotoFile(callbackId, file)
        } else {
            file.delete()
            androidApi.onCameraResult(callbackId, false, null, "cancelled")
        }
    }

    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        val callbackId = pendingFileCallbackId
        pendingFileCallbackId = null
        if (callbackId == null) return@registerForActivityResult
        androidApi.onFilePicked(callbackId, uri?.toString())
    }

    private val pdfSaveLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("application/pdf")
    ) { uri ->
        val file = pendingPdfSave
        pendingPdfSave = null
        // An empty or missing source file leaves the chosen document untouched. Copy errors are
        // swallowed, so the page gets no report either way.
        if (uri == null || file == null || file.length() == 0L) return@registerForActivityResult
        try {
            contentResolver.openOutputStream(uri)?.use { out ->
                file.inputStream().use { it.copyTo(out) }
            }
        } catch (_: Exception) {}
    }

    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val callbackId = pendingWriteCallbackId
        val content = pendingWriteContent
        pendingWriteCallbackId = null
        pendingWriteContent = null
        if (callbackId == null) return@registerForActivityResult
        if (uri == null || content == null) {
            androidApi.onFileWritten(callbackId, false, "cancelled")
            return@registerForActivityResult
        }
        // The write runs off the main thread, and the result callback is posted back to the UI
        // thread in both outcomes.
        Thread {
            try {
                contentResolver.openOutputStream(uri)?.use { out ->
                    out.write(content.toByteArray(Charsets.UTF_8))
                }
                runOnUiThread { androidApi.onFileWritten(callbackId, true, null) }
            } catch (e: Exception) {
                runOnUiThread { androidApi.onFileWritten(callbackId, false, e.message) }
            }
        }.start()
    }

    /**
     * alpha is a percentage clamped to 0..100, so 60 gives a view alpha of 0.6. A zero height, an
     * inactive bar or a zero alpha hides the scrim and collapses it to height 0. Layout params are
     * reassigned only on change, which avoids needless relayouts.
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

    private fun applyDarkMode(enabled: Boolean) {
        if (!::webView.isInitialized) return
        try {
            // Algorithmic darkening is preferred and FORCE_DARK is the fallback. The strategy call
            // then lets a page's own dark theme win over user-agent darkening.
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

    private fun applyPrimaryColor(color: String, tintToolbar: Boolean) {
        try {
            // Unparseable colour strings are ignored and leave the toolbar as it was.
            val parsed = Color.parseColor(color)
            if (tintToolbar) {
                toolbar?.setBackgroundColor(parsed)
                // Luminance above 0.5 counts as light: "#FFFFFF" (1.0) gets black title text and
                // "#000000" (0.0) gets white.
                val isLight = ColorUtils.calculateLuminance(parsed) > 0.5
                toolbarTitle?.setTextColor(if (isLight) Color.BLACK else Color.WHITE)
            }
        } catch (_: IllegalArgumentException) {}
    }

    /**
     * The insets are stored so later calls can reapply the scrims. Icon appearance follows the
     * current night-mode bit of uiMode.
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
        updateSystemBarsAppearance(
            (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES
        )
    }

    internal fun attachPopupWindow(isUserGesture: Boolean, resultMsg: Message?): Boolean {
        // Returning false tells the WebView that no window was created. A message without a
        // WebViewTransport, or a popup not opened by a user gesture, is refused.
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
        // The popup must be set on the transport before the message is sent, since sending it
        // hands the new window to the WebView.
        transport.webView = popup
        resultMsg.sendToTarget()
        return true
    }

    /**
     * "dark" or "light" (trimmed, any case) overrides everything. Otherwise the icon style follows
     * the bar colour's luminance when useColorLuminance is set, and otherwise the night mode.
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
        var provider: ProcessCameraProvider? = null
        try {
            provider = providerFuture.get()
            val imageCapture = ImageCapture.Builder()
                .setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY)
                .build()
            // Any use cases bound earlier are released first so the front camera can be bound
            // alone, tied to this activity's lifecycle.
            provider!!.unbindAll()
            provider!!.bindToLifecycle(this, CameraSelector.DEFAULT_FRONT_CAMERA, imageCapture)
            val options = ImageCapture.OutputFileOptions.Builder(file).build()
            imageCapture.takePicture(options, cameraExecutor, object : ImageCapture.OnImageSavedCallback {
                override fun onImageSaved(outputFileResults: ImageCapture.OutputFileResults) {
                    // This callback runs on cameraExecutor, so unbinding is posted to the UI
                    // thread. deliverPhotoFile starts its own thread and can be called from here
                    // directly.
                    runOnUiThread { unbindCamera(provider) }
                    deliverPhotoFile(callbackId, file)
                }

                override fun onError(exception: ImageCaptureException) {
                    Log.e("WebViewActivity", "Front camera capture failed", exception)
                    runOnUiThread { unbindCamera(provider) }
                    file.delete()
                    runOnUiThread {
                        androidApi.onCameraResult(callbackId, false, null, exception.message ?: "capture_failed")
                    }
                }
            })
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Front camera setup failed", e)
            // provider stays null when providerFuture.get() throws, so unbindCamera can receive
            // null here.
            unbindCamera(provider)
            try {
                file.delete()
            } catch (_: Throwable) {}
            androidApi.onCameraResult(callbackId, false, null, e.message ?: "front_camera_unavailable")
        }
    }

    internal fun closePopupWebView() {
        val popup = popupWebView ?: return
        val container = popupContainer
        // The fields are cleared first, so a repeated call returns early instead of destroying the
        // same WebView twice.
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
     * Returns only the location permissions declared in the manifest, fine before coarse, because
     * undeclared permissions cannot be granted at runtime. If the lookup fails the list is empty.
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

    internal fun deliverPhotoFile(callbackId: String, file: File) {
        Thread {
            try {
                val bytes = file.readBytes()
                // The temp file is deleted as soon as it is read, whatever the outcome. A
                // zero-byte file is reported as "empty_photo".
                file.delete()
                if (bytes.isEmpty()) {
                    runOnUiThread { androidApi.onCameraResult(callbackId, false, null, "empty_photo") }
                    return@Thread
                }
                // NO_WRAP keeps the data URL on one line. Every 3 bytes become 4 Base64
                // characters, so a 300 KB photo yields about 400 KB of text.
                val dataUrl = "data:image/jpeg;base64," + Base64.encodeToString(bytes, Base64.NO_WRAP)
                runOnUiThread { androidApi.onCameraResult(callbackId, true, dataUrl, null) }
            } catch (t: Throwable) {
                runOnUiThread {
                    androidApi.onCameraResult(callbackId, false, null, t.message ?: "photo_read_failed")
                }
            }
        }.start()
    }

}
