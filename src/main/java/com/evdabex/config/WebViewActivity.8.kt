package com.evdabex.config

import android.Manifest
import android.annotation.SuppressLint
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.res.Configuration
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.util.Base64
import android.util.Log
import android.util.TypedValue
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.WebView
import android.widget.LinearLayout
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import org.json.JSONObject
import java.io.File
import java.io.IOException

@Suppress("LongMethod", "LongCatchLines", "TooGenericExceptionCaught")
class WebViewActivity : ComponentActivity() {

    lateinit var webView: WebView
        private set
    private lateinit var displayConfig: DisplayConfig
    private lateinit var androidApi: AndroidAPI

    private var swipeRefreshLayout: SwipeRefreshLayout? = null

    private var pendingWebPermissionRequest: PermissionRequest? = null

    /** Last bar appearance applied to the window, so updateSystemBarsAppearance
     *  only reapplies the insets-controller work when it actually changes. */
    private var appliedBarsSignature: Any? = null

    var launchDeepLink: String? = null
        private set

    // Background colour applied to the WebView and its containers.
    private var currentWebBgColor: Int = Color.BLACK

    private var toolbar: View? = null

    // --- Pending permission state ---
    private var pendingCameraCallbackId: String? = null
    private var pendingWriteContent: String? = null
    private var pendingWriteCallbackId: String? = null
    private var pendingPhotoFile: File? = null
    private var pendingPermission: String? = null
    private var pendingCameraFront: Boolean = false

    // --- Activity Result Launchers ---
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val pending = pendingCameraCallbackId
        // Only the camera flow uses this launcher's result; other permission requests just clear
        // pendingPermission.
        if (pending != null) {
            // Camera permission result
            if (granted) {
                // pendingCameraFront was set by capturePhoto before the request, so the grant
                // resumes the path the caller chose.
                if (pendingCameraFront) captureFrontPhoto(pending) else launchCameraIntent(pending)
            } else {
                androidApi.onCameraResult(pending, false, null, "camera_permission_denied")
                // Cleared only on denial. On grant the capture path keeps reporting to the same
                // id.
                pendingCameraCallbackId = null
            }
        }
        pendingPermission = null
    }

    private val takePictureLauncher = registerForActivityResult(
        ActivityResultContracts.TakePicture()
    ) { success ->
        val callbackId = pendingCameraCallbackId
        val file = pendingPhotoFile
        // Pending state is cleared before any check, so a late or repeated result can't report to
        // the same callback twice.
        pendingCameraCallbackId = null
        pendingPhotoFile = null
        if (callbackId == null) return@registerForActivityResult

        if (!success) {
            // The reserved cache file is removed on cancel so abandoned captures don't pile up.
            runCatching { file?.delete() }
            androidApi.onCameraResult(callbackId, false, null, "cancelled")
            return@registerForActivityResult
        }
        // A successful result is not trusted alone; an absent or zero-length file is reported as a
        // failure instead of delivering an empty photo.
        if (file == null || !file.exists() || file.length() == 0L) {
            androidApi.onCameraResult(callbackId, false, null, "capture_file_missing")
            return@registerForActivityResult
        }
        deliverPhotoFile(callbackId, file)
    }

    private val createDocumentLauncher = registerForActivityResult(
        ActivityResultContracts.CreateDocument("*/*")
    ) { uri ->
        val content = pendingWriteContent
        val callbackId = pendingWriteCallbackId
        // Both fields are cleared before use, so a second result can't write stale content.
        pendingWriteContent = null
        pendingWriteCallbackId = null
        if (callbackId == null) return@registerForActivityResult
        if (uri == null) {
            // Bridge callbacks are wrapped so a failing report can't throw out of the result
            // callback.
            runCatching { androidApi.onFileWritten(callbackId, null, false, "cancelled") }
            return@registerForActivityResult
        }
        try {
            // use returns Unit, so the elvis branch only runs when the resolver gives no stream;
            // that case is reported like any other write failure.
            contentResolver.openOutputStream(uri)?.use { stream ->
                stream.write((content ?: "").toByteArray(Charsets.UTF_8))
            } ?: throw IOException("openOutputStream returned null")
            runCatching { androidApi.onFileWritten(callbackId, uri.toString(), true, null) }
        } catch (t: Throwable) {
            runCatching { androidApi.onFileWritten(callbackId, null, false, t.message ?: "write_failed") }
        }
    }

    /**
     * Returns null for names not handled here or not requested at runtime on this SDK. Storage is
     * handled only up to API 28, notifications from 33, and activity recognition from 29.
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
     * Errors are swallowed so cleanup inside a result path never stops the result from being
     * reported.
     */
    private fun unbindCamera(provider: ProcessCameraProvider?) {
        if (provider != null) {
            try {
                provider.unbindAll()
            } catch (e: Exception) {
            }
        }
    }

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
                    // Unbinds earlier use cases first, so only this ImageCapture is bound to the
                    // activity lifecycle.
                    cameraProvider.unbindAll()
                    cameraProvider.bindToLifecycle(
                        this,
                        CameraSelector.DEFAULT_FRONT_CAMERA,
                        imageCapture
                    )
                    val output = ImageCapture.OutputFileOptions.Builder(photoFile).build()
                    // Each outcome unbinds the camera and reports to callbackId once: saved,
                    // missing file, or capture error.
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
                    unbindCamera(provider)
                    runCatching { photoFile.delete() }
                    androidApi.onCameraResult(callbackId, false, null, t.message ?: "front_camera_unavailable")
                }
            }
            providerFuture.addListener(listener, ContextCompat.getMainExecutor(this))
        } catch (e: Exception) {
            Log.e("WebViewActivity", "captureFrontPhoto failed", e)
            runCatching { photoFile.delete() }
            androidApi.onCameraResult(callbackId, false, null, e.message ?: "front_camera_unavailable")
        }
    }

    fun capturePhoto(callbackId: String, front: Boolean) {
        // Stored before the permission request, because the result callback reads it to pick the
        // front or back path.
        pendingCameraFront = front
        val hasCameraPermission =
            ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == 0
        if (front) {
            if (!hasCameraPermission) {
                // The front camera is driven in-process through CameraX, so it can't run without
                // CAMERA; if it isn't declared, the caller gets an error.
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
        // The back camera goes through the system camera app. The permission is requested only
        // when CAMERA is declared; otherwise the intent is launched straight away.
        if (isCameraPermissionDeclared() && !hasCameraPermission) {
            pendingCameraCallbackId = callbackId
            pendingPermission = Manifest.permission.CAMERA
            permissionLauncher.launch(Manifest.permission.CAMERA)
            return
        }
        launchCameraIntent(callbackId)
    }

    fun createFile(fileName: String, mimeType: String, content: String, callbackId: String) {
        // Stored before launch, because the chosen URI arrives later in createDocumentLauncher.
        pendingWriteCallbackId = callbackId
        pendingWriteContent = content
        createDocumentLauncher.launch(fileName)
    }

    fun downloadDataUri(url: String, fileName: String?, mimeType: String?) {
        // Decoding runs off the main thread.
        Thread {
            try {
                // Splits at the first comma. For example, "data:,a%20b" gives header "data:" and
                // payload "a b" after Uri.decode. With no comma the payload is empty, so a
                // zero-byte file is saved.
                val commaIndex = url.indexOf(',')
                val header = if (commaIndex >= 0) url.substring(0, commaIndex) else url
                val payload = if (commaIndex >= 0) url.substring(commaIndex + 1) else ""
                val bytes = if (header.endsWith(";base64")) {
                    Base64.decode(payload, Base64.DEFAULT)
                } else {
                    Uri.decode(payload).toByteArray(Charsets.UTF_8)
                }
                saveBytesToDownloads(bytes, fileName, mimeType)
            } catch (e: Exception) {
                Log.e("WebViewActivity", "downloadDataUri failed", e)
            }
        }.start()
    }

    fun getSystemBarInsets(): Insets {
        // Returns NONE until the WebView exists and is attached to a window.
        if (!::webView.isInitialized) return Insets.NONE
        val insets = ViewCompat.getRootWindowInsets(webView) ?: return Insets.NONE
        return insets.getInsets(
            WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
        )
    }

    fun getTopActionBarHeight(): Int {
        if (!displayConfig.showActionBar) return 0
        val bar = toolbar ?: return 0
        if (bar.visibility != View.VISIBLE) return 0
        val height = bar.height
        if (height > 0) return height

        // Not laid out yet: fall back to the theme's action bar size.
        val value = TypedValue()
        // Fallback for a bar with zero height: with no theme value, 56dp is used. For example, at
        // density 2.75 that is 154px.
        val baseHeight = if (theme.resolveAttribute(android.R.attr.actionBarSize, value, true)) {
            TypedValue.complexToDimensionPixelSize(value.data, resources.displayMetrics)
        } else {
            (56 * resources.displayMetrics.density).toInt()
        }
        // With the header shown, the toolbar sits under the status bar, so that inset is added to
        // the height.
        val statusBarInset = if (displayConfig.showHeader) {
            ViewCompat.getRootWindowInsets(bar)?.getInsets(WindowInsetsCompat.Type.statusBars())?.top ?: 0
        } else {
            0
        }
        return baseHeight + statusBarInset
    }

    fun launchCameraIntent(callbackId: String) {
        try {
            val file = File(cacheDir, "capture_${System.currentTimeMillis()}.jpg")
            file.parentFile?.mkdirs()
            // Pending state is set before launch and cleared on every launch failure, so the
            // result callback sees it only for a live request.
            pendingPhotoFile = file
            pendingCameraCallbackId = callbackId
            // getUriForFile throws if no FileProvider with this authority covers cacheDir; the
            // generic catch reports that as a failure.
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

        // This method only hides the bars; it never shows them again once showHeader is false.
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
                // "#000000" counts as unset, so the splash colour or theme fallback is used
                // instead.
                displayConfig.webBackgroundColor.isNotBlank() &&
                    displayConfig.webBackgroundColor != "#000000" -> displayConfig.webBackgroundColor
                displayConfig.hasSplash && displayConfig.splashBgColor.isNotBlank() -> displayConfig.splashBgColor
                isDark -> "#000000"
                else -> "#FFFFFF"
            }
            // A bare hex like "FF0000" gets a "#" prefix; an unparseable value falls back to black
            // or white.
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

    @SuppressLint("SetJavaScriptEnabled")
    override fun attachBaseContext(newBase: Context) {
        // Apply the configured colour mode before resources are created. displayConfig is
        // not initialised yet at this point, so the mode is read straight from config.json;
        // with no override nothing is touched (follow-system behaviour).
        val colorMode = runCatching {
            // Any read or parse failure counts as "auto", so a missing or broken config.json never
            // blocks the activity from starting.
            JSONObject(readConfigJson(newBase)).optString("colorMode", "auto")
        }.getOrDefault("auto")
        val context = if (colorMode == "dark" || colorMode == "light") {
            val overridden = Configuration(newBase.resources.configuration)
            // Clears only the night bits of uiMode and sets the chosen one, so the UI-type bits
            // are kept. For example, a phone in night mode with colorMode "light" keeps its normal
            // type and switches to UI_MODE_NIGHT_NO.
            overridden.uiMode = (overridden.uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or
                (if (colorMode == "dark") Configuration.UI_MODE_NIGHT_YES else Configuration.UI_MODE_NIGHT_NO)
            newBase.createConfigurationContext(overridden)
        } else newBase
        super.attachBaseContext(context)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // displayConfig must be initialised by now; the order below applies dark mode first, then
        // the background, then the bars.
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
}
