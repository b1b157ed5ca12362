package com.evdabex.config

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.print.PrintAttributes
import android.print.PrintJob
import android.print.PrintManager
import android.provider.MediaStore
import android.util.Base64
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import app.pdf.PdfView
import java.io.File
import java.util.concurrent.ExecutorService

class WebViewActivity : ComponentActivity() {

    data class DisplayConfig(
        val mode: String? = null,
        val url: String? = null,
        val showHeader: Boolean = false,
        val showActionBar: Boolean = false,
        val keepScreenOn: Boolean = false,
        val showCameraCutout: Boolean = false,
        val desktopMode: Boolean = false,
        val pullToRefresh: Boolean = false,
        val noInternetDialog: Boolean = false,
        val loadingIndicator: Boolean = false,
        val backHistoryNavigation: Boolean = false,
        val exitConfirmationDialog: Boolean = false,
        val orientation: String? = null,
        val primaryColor: String? = null,
        val hasSplash: Boolean = false,
        val splashBgColor: String? = null,
        val splashFadeOut: Boolean = false,
        val splashLoaderStyle: String? = null,
        val splashIconSize: Int = 0,
        val splashIconRadius: Int = 0,
        val splashLoaderSize: Int = 0,
        val splashSpacing: Int = 0,
        val splashDuration: Int = 0,
        val splashLoaderThickness: Int = 0,
        val splashFadeDuration: Int = 0,
        val splashLoaderColor: String? = null,
        val splashFullScreen: Boolean = false,
        val splashHideLoader: Boolean = false,
        val colorMode: String? = null,
        val webBackgroundColor: String? = null,
        val statusBarColor: String? = null,
        val statusBarAlpha: Int = 0,
        val statusBarIcons: String? = null,
        val navBarColor: String? = null,
        val navBarAlpha: Int = 0,
        val navBarIcons: String? = null,
        val showWatermark: Boolean = false,
        val isPro: Boolean = false,

        // Permissions — list of permission strings.
        val permissions: List<String>? = null,
        val webViewSettings: WebViewSettings? = null,

        // AdMob용 설정값들
        val admobChildDirectedTreatment: Int = 0,
        val admobUnderAgeOfConsent: Int = 0,
        val admobMaxAdContentRating: String? = null,
        val umpDebugEnabled: Boolean = false,
        val umpDebugGeography: String? = null,
        val umpTestDeviceIds: List<String>? = null,

        // ── AdMob Fields ─────────
        val admobEnabled: Boolean = false,
        val admobAppId: String? = null,
        val admobBannerUnitId: String? = null,
        val admobInterstitialUnitId: String? = null,
        val admobRewardedUnitId: String? = null,
        val admobBannerPosition: String? = null,
        val admobShowBannerOnStart: Boolean = false,
        val admobTestDeviceIds: List<String>? = null,
        val admobAutoLoadInterstitial: Boolean = false,
        val admobAutoLoadRewarded: Boolean = false,
        val admobUseTestAds: Boolean = false,
        val admobBannerEnabled: Boolean = false,
        val admobInterstitialEnabled: Boolean = false,
        val admobRewardedEnabled: Boolean = false,
        val admobInterstitialIntervalSeconds: Int = 0,
        val admobInterstitialPageCount: Int = 0,

        // PDF Reader configuration JSON.
        val pdfReaderJson: String? = null
    )

    lateinit var androidApi: AndroidAPI
    private lateinit var previewView: PreviewView
    private lateinit var cameraExecutor: ExecutorService
    private var webView: WebView? = null
    var popupWebView: WebView? = null
    lateinit var adMobBridge: AdMobBridge
    private var pdfDocument: PdfView? = null
    val splashHandler = Handler(Looper.getMainLooper())
    var splashDismissRunnable: Runnable? = null
    val pageLoadHandler = Handler(Looper.getMainLooper())
    val pageLoadTimeoutRunnable = Runnable {
        // Treats a page that never finished loading as failed.
        if (!pageLoadFinished) lastPageLoadFailed = true
    }
    private var launchDeepLink: String? = null
    var lastPageLoadFailed: Boolean = false
    var pageLoadFinished: Boolean = false
    private var bannerPaddingTop: Int = 0
    private var bannerPaddingBottom: Int = 0
    var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    var pendingGeolocationOrigin: String? = null
    private var activePrintJob: PrintJob? = null
    private var pendingPermissionCallbackId: String? = null
    private var pendingPermission: String? = null
    private var pendingPermissionsCallbackId: String? = null
    private var pendingFileCallbackId: String? = null
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted: Boolean ->
        val cbId = pendingPermissionCallbackId
        pendingPermissionCallbackId = null
        val key = pendingPermission ?: "unknown"
        pendingPermission = null
        if (cbId != null) {
            evaluateWebJs(
                "window.__onNextPermissionResult?.($granted, '$key', '$cbId');" +
                "window.__onNextPermissionResult=null;"
            )
        } else {
            evaluateWebJs(
                "window.dispatchEvent(new CustomEvent('nexa:permission_result', {detail:{granted:$granted,permission:'$key'}}));"
            )
        }
    }

    private val multiplePermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { results: Map<String, Boolean> ->
        val cbId = pendingPermissionsCallbackId
        pendingPermissionsCallbackId = null
        // Build JSON object: {"perm": true/false, ...}
        val json = results.entries.joinToString(",", "{", "}") {
            "\"${it.key}\":${it.value}"
        }
        if (cbId != null) {
            // Path 1: Promise-callback mode — call the registered callback once, then delete it.
            evaluateWebJs(
                "window.__cb?.(\"${cbId.escapeForJs()}\", $json);" +
                "delete window.__cb;"
            )
        } else {
            // Path 2: Event mode fallback — dispatch for observers
            evaluateWebJs(
                "window.dispatchEvent(new CustomEvent('nexa:permissions_result', {detail:$json}));"
            )
        }
    }

    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri: Uri? ->
        val cbId = pendingFileCallbackId
        pendingFileCallbackId = null
        if (cbId != null && uri != null) {
            val mimeType = contentResolver.getType(uri) ?: "application/octet-stream"
            val fileName = uri.lastPathSegment?.substringAfterLast('/') ?: "file"
            // Read bytes asynchronously; encode as base64 for JS
            cameraExecutor.execute {
                try {
                    val bytes = contentResolver.openInputStream(uri)?.use { it.readBytes() }
                    if (bytes != null) {
                        val b64 = Base64.encodeToString(bytes, Base64.NO_WRAP)
                        val callback = "window.__on_NativeBridge_callback('${cbId.escapeForJs()}', {uri:\"${uri}\",mimeType:\"${mimeType}\",name:\"${fileName.escapeForJs()}\",data:\"data:$mimeType;base64,$b64\"})"
                        runOnUiThread { evaluateWebJs(callback) }
                    } else {
                        val callback = "window.__on_NativeBridge_error?.('${cbId.escapeForJs()}', 'Unable to read file')"
                        runOnUiThread { evaluateWebJs(callback) }
                    }
                } catch (e: Exception) {
                    Log.e("WebViewActivity", "pickFile: error reading URI", e)
                    val callback = "window.__on_NativeBridge_error?.('${cbId.escapeForJs()}', 'Unable to read file')"
                    runOnUiThread { evaluateWebJs(callback) }
                }
            }
        } else if (cbId != null) {
            evaluateWebJs("window.__on_NativeBridge_error?.('${cbId.escapeForJs()}', 'Cancelled')")
        }
    }

    override fun onDestroy() {
        closePopupWebView()
        // Clear the pending geolocation request.
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
        // Release the PDF document.
        pdfDocument?.destroy()
        pdfDocument = null
        super.onDestroy()
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        pageLoadHandler.removeCallbacks(pageLoadTimeoutRunnable)
        cameraExecutor.shutdown()
        if (::adMobBridge.isInitialized) adMobBridge.destroy()
        try { CookieManager.getInstance().flush() } catch (_: Exception) { }
    }

    /**
     * Handle re-delivery of an intent when the activity is already running.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        if (intent.action == Intent.ACTION_VIEW && (
                intent.type == "application/pdf" ||
                    PdfActivity.isPdf(intent.data)
                )) {
            val pdfUri = intent.data ?: return
            PdfActivity.open(this, pdfUri)
        } else {
            // Forward the new deep link to JS.
            val uri = intent.data
            launchDeepLink = uri?.toString()
            if (webView != null) emitDeepLink()
        }
    }

    override fun onPause() {
        if (::adMobBridge.isInitialized) adMobBridge.onPause()
        super.onPause()
        if (webView != null) getWebView().onPause()
        popupWebView?.onPause()
        try { CookieManager.getInstance().flush() } catch (_: Exception) { }
        androidApi.stopAllSensors()
        androidApi.stopLocationUpdates()
    }

    override fun onResume() {
        super.onResume()
        if (webView != null) getWebView().onResume()
        popupWebView?.onResume()
        if (::adMobBridge.isInitialized) adMobBridge.onResume()

    }

    override fun onSaveInstanceState(outState: Bundle) {
        // Save the PDF document state.
        pdfDocument?.saveState(outState)
        super.onSaveInstanceState(outState)
    }

    /** Native file picker — opens the system document picker for the given MIME type. */
    fun pickFile(mimeType: String, callbackId: String) {
        pendingFileCallbackId = callbackId
        pickFileLauncher.launch(arrayOf(mimeType))
    }

    /** Launches the Android print dialog for the current page. */
    internal fun printCurrentPage(): String? {
        if (isFinishing || isDestroyed || webView == null || !pageLoadFinished || lastPageLoadFailed) {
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
            val jobName = getWebView().title
                ?.takeIf { !it.isNullOrBlank() }
                ?.take(120)
                ?: getString(R.string.app_name).take(120)
            val adapter = getWebView().createPrintDocumentAdapter(jobName)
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
            runOnUiThread { Toast.makeText(this, "Saved to Downloads: $fileName", Toast.LENGTH_SHORT).show() }
        } catch (e: Exception) {
            Log.e("WebViewActivity", "Failed to save file to downloads", e)
            try {
                // Final fallback: app-private external files directory
                val dirFallback = getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) ?: filesDir
                resolveInsideDir(dirFallback, fileName).writeBytes(bytes)
                runOnUiThread { Toast.makeText(this, "Saved to app files: $fileName", Toast.LENGTH_SHORT).show() }
            } catch (e2: Exception) {
                runOnUiThread { Toast.makeText(this, "Save failed: ${e2.message}", Toast.LENGTH_SHORT).show() }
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
