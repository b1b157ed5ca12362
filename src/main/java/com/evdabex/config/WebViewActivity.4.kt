package com.evdabex.config

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import androidx.activity.ComponentActivity
import androidx.activity.result.ActivityResult
import androidx.camera.view.PreviewView
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import java.io.File
import app.pdf.PanZoomRecyclerView
import app.pdf.PdfView

class WebViewActivity : ComponentActivity() {
    // Hides the custom video view.
    fun hideCustomView() {
        // Nothing to do when no custom view is shown.
        val vid = customVideoView ?: return
        val root = findViewById<FrameLayout>(R.id.root_layout)
        val mainContent = findViewById<View>(R.id.main_content_container)
        root.removeView(vid)
        mainContent.visibility = View.VISIBLE
        customVideoView = null
        // The WebView is told after the view is removed, and the callback is cleared so it is not
        // notified twice.
        customViewCallback?.onCustomViewHidden()
        customViewCallback = null
        if (displayConfig.showHeader) {
            val controller = WindowCompat.getInsetsController(window, window.decorView)
            controller.show(WindowInsetsCompat.Type.systemBars())
        }
        // Scrims are recomputed now that customVideoView is null, because the scrim checks return
        // false while a custom view is shown.
        applySystemBarScrims(lastTopBarInset, lastBottomBarInset)
    }

    // Hides the splash.
    fun hideSplash() {
        // Cancel the scheduled auto-dismiss so it cannot run after a manual hide.
        splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
        (findViewById<ImageView>(R.id.splash_loader_circle)?.drawable as? CircularProgressDrawable)?.stop()
        val container = findViewById<View>(R.id.splash_container)
        // If the container is absent or already hidden, only the splash image needs hiding.
        if (container == null || container.visibility != View.VISIBLE) {
            splashView.visibility = View.GONE
            return
        }
        if (displayConfig.splashFadeOut) {
            // The duration is clamped, so 50 becomes 100 and 5000 becomes 2000 milliseconds.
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
        // The WebView is not ready yet, so the script is skipped.
        if (webView == null) return
        runOnUiThread { getWebView().evaluateJavascript(DOWNLOAD_INTERCEPTOR_SCRIPT, null) }
    }

    // Injects the cleartext interceptor script.
    fun injectCleartextInterceptor() {
        if (webView == null) return
        runOnUiThread { getWebView().evaluateJavascript(CLEARTEXT_INTERCEPTOR_SCRIPT, null) }
    }

    // Checks whether the camera permission declared.
    private fun isCameraPermissionDeclared(): Boolean = try {
        // Null requestedPermissions yields true, as does any lookup failure, so camera use is not
        // blocked by a failed check.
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
        return try {
            // A missing ConnectivityManager or any exception counts as connected. Only a missing
            // active network or missing capabilities counts as offline.
            val cm = getSystemService(CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return true
            val network = cm.activeNetwork ?: return false
            val caps = cm.getNetworkCapabilities(network) ?: return false
            caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        } catch (e: Exception) {
            true
        }
    }
    private fun isPackageInstalled(packageName: String): Boolean {
        return try {
            val pm = getPackageManager()
            // From TIRAMISU the flags overload is used. Any failure, including an unknown package,
            // yields false.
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
        if (!displayConfig.showHeader || customVideoView != null || displayConfig.statusBarAlpha <= 0) return false
        // The status bar scrim is drawn when a color is configured or when content is not drawn
        // under the status bar.
        return !displayConfig.statusBarColor.isBlank() || !fullBleedUnderStatusBar
    }

    // Forwards a web event to the JS bridge once it exists.
    private fun emitJsEvent(event: String, data: JSONObject) {
        // Events raised before the bridge is initialized are dropped.
        if (::androidApi.isInitialized) {
            androidApi.emit(event, data)
        }
    }

    // Launches the external app.
    private fun launchExternalApp(url: Uri, mime: String? = null): Boolean {
        // Wraps the URI in an ACTION_VIEW intent.
        return launchExternalApp(Intent(Intent.ACTION_VIEW, url), mime)
    }

    // Result of the plain permissions request; the outcome is not used.
    private fun onLaunchPermissionsResult(results: Map<String, Boolean>) {}

    // Reports the permission results to the pending JS callback.
    private fun onMultiplePermissionsResult(results: Map<String, Boolean>) {
        // Results with no pending JS request are ignored. The ID is cleared after delivery so a
        // later result cannot reuse it.
        val callbackId = pendingPermissionsCallbackId ?: return
        androidApi.onPermissionsResult(callbackId, results)
        pendingPermissionsCallbackId = null
    }

    // Reschedules all stored alarms.
    private fun rescheduleAlarms() {
        AlarmReceiver.rescheduleAll(this)
    }

    // Delivers the picked files, or the captured photo, to the WebView file chooser.
    private fun onFileChooserResult(result: ActivityResult) {
        // Clear the callback before anything else so it can never be delivered twice. The WebView
        // expects onReceiveValue exactly once per chooser, even with null when cancelled.
        val callback = filePathCallback
        filePathCallback = null
        if (callback == null) return
        val captureFile = pendingWebCaptureFile
        pendingWebCaptureFile = null
        val data = result.data
        val isOk = result.resultCode == RESULT_OK
        var uris: Array<Uri>? = if (isOk && data != null) {
            val clipData = data.clipData
            // With multiple selection, clipData holds every item and takes precedence over the
            // single data URI.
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
        // A captured photo is used only when nothing was picked, the result is OK and the file is
        // non-empty. An empty file means the camera wrote nothing.
        if (uris == null && isOk && captureFile != null && captureFile.exists() && captureFile.length() > 0L) {
            uris = try {
                arrayOf(FileProvider.getUriForFile(this, "$packageName.fileprovider", captureFile))
            } catch (e: Exception) {
                Log.e("WebViewActivity", "Captured photo URI failed", e)
                null
            }
            // Set even when the URI lookup fails, so the file is kept rather than deleted below.
            usedCapture = true
        }
        // Remove the capture file when the user picked files or cancelled instead, so unused files
        // do not accumulate.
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
        // Includes the IME so the bottom padding lifts content above the keyboard.
        val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.ime())
        val cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout())
        val topInset = maxOf(cutout.top, bars.top)
        val toolbarShown = displayConfig.showActionBar && toolbar?.visibility != View.GONE
        // A visible toolbar always disables edge-to-edge, since it already pads for the top inset.
        val edgeToEdge = if (toolbarShown) false else displayConfig.showCameraCutout
        fullBleedUnderStatusBar = displayConfig.showHeader && edgeToEdge
        val left = maxOf(cutout.left, bars.left)
        val right = maxOf(cutout.right, bars.right)
        if (toolbarShown) {
            val toolbarTop = if (displayConfig.showHeader) topInset else 0
            toolbar?.visibility = View.VISIBLE
            toolbar?.layoutParams?.height = ViewGroup.LayoutParams.WRAP_CONTENT
            toolbar?.setPadding(left, toolbarTop, right, 0)
            swipeRefreshLayout.setPadding(left, bannerPaddingTop, right, bannerPaddingBottom + bars.bottom)
        } else {
            toolbar?.visibility = View.GONE
            toolbar?.layoutParams?.height = 0
            toolbar?.setPadding(0, 0, 0, 0)
            val top = if (edgeToEdge) {
                bannerPaddingTop
            } else {
                (if (displayConfig.showHeader) topInset else maxOf(cutout.top, bars.top)) + bannerPaddingTop
            }
            val padLeft = if (edgeToEdge) 0 else left
            val padRight = if (edgeToEdge) 0 else right
            swipeRefreshLayout.setPadding(padLeft, top, padRight, bannerPaddingBottom + bars.bottom)
        }
        // The popup is padded for every bar regardless of toolbar state.
        val popupPadding = Insets.of(left, topInset, right, bars.bottom)
        popupInsets = popupPadding
        popupContainer?.setPadding(popupPadding.left, popupPadding.top, popupPadding.right, popupPadding.bottom)
        if (::adMobBridge.isInitialized) {
            adMobBridge.updateBannerMargins()
        }
        // The bottom inset comes from system bars only, so an open keyboard does not stretch the
        // navigation bar scrim.
        applySystemBarScrims(topInset, insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
        // Consumed here so child views do not apply the same insets a second time.
        return WindowInsetsCompat.CONSUMED
    }

    // Asks the layout for a new insets pass.
    private fun requestInsets(layout: FrameLayout) {
        ViewCompat.requestApplyInsets(layout)
    }

    // Back handling: PDF zoom, video, camera preview, popup, page history, then exit.
    private fun handleBackPressed() {
        // Each step consumes the back press and returns. A zoomed PDF is reset before anything
        // else is closed.
        val pdf = pdfDocument
        if (pdf != null) {
            val panZoomView = pdf.panZoomView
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
            // The popup's own history is walked first, and it is closed only at its first page.
            if (popup.canGoBack()) {
                popup.goBack()
            } else {
                closePopupWebView()
            }
            return
        }
        // Page history is used only when enabled in the config.
        if (displayConfig.backHistoryNavigation && getWebView().canGoBack()) {
            getWebView().goBack()
            return
        }
        if (displayConfig.exitConfirmationDialog) {
            IosDialogHelper.showExitConfirmation(this) { finish() }
            return
        }
        finish()
    }

    // The pending ValueCallback the WebView wants for an <input type=file> selection.
    var filePathCallback: ValueCallback<Array<Uri>>? = null
    var pendingWebCaptureFile: File? = null
    private val pullRefreshGuard = PullRefreshGuard()

    private lateinit var splashView: ImageView
    lateinit var swipeRefreshLayout: SwipeRefreshLayout
    private lateinit var previewView: PreviewView
    private var pdfDocument: PdfView? = null
    private var toolbar: View? = null
    private var popupContainer: FrameLayout? = null
    var popupWebView: WebView? = null
    lateinit var displayConfig: DisplayConfig
    private var popupInsets: Insets = Insets.NONE
    private var pendingPermissionsCallbackId: String? = null
    private var bannerPaddingTop = 0
    private var bannerPaddingBottom = 0
    private var fullBleedUnderStatusBar = false // true when the header is shown and content is drawn under the status bar
    lateinit var adMobBridge: AdMobBridge
    lateinit var androidApi: AndroidAPI
    var customVideoView: View? = null
    var customViewCallback: WebChromeClient.CustomViewCallback? = null
    // Last system bar insets, reused in hideCustomView().
    var lastTopBarInset = 0
    var lastBottomBarInset = 0
    var splashDismissRunnable: Runnable? = null
    val splashHandler = Handler(Looper.getMainLooper())

    private var webView: WebView? = null
}
