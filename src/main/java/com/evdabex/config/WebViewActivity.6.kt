package com.evdabex.config

import android.content.Context
import android.graphics.Color
import android.net.Uri
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.FileProvider
import java.io.File
import org.json.JSONObject

class WebViewActivity : ComponentActivity() {

    private lateinit var displayConfig: DisplayConfig
    private lateinit var androidApi: AndroidAPI
    private var pendingFileCallbackId: String? = null
    var pendingWebCaptureFile: java.io.File? = null
    private var pendingPermissionCallbackId: String? = null
    private var pendingPermission: String? = null
    private var pendingCameraCallbackId: String? = null
    private var pendingCameraFront: Boolean = false

    // Multi-permission request on launch
    private val launchPermissionsLauncher = registerForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { }

    // Single permission result: resumes a pending camera request or reports back to JS
    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted ->
        val cameraCallbackId = pendingCameraCallbackId
        // The camera flow takes precedence: it applies only when a camera callback is pending and
        // the requested permission is CAMERA. Pending state is cleared before the capture starts,
        // so a new request made from there is not wiped out afterwards.
        if (cameraCallbackId != null && pendingPermission == "android.permission.CAMERA") {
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
            androidApi.onCameraResult(cameraCallbackId, false, null, "permission_denied")
            return@registerForActivityResult
        }
        // With no JS callback pending, the result is dropped and pendingPermission is left as it
        // was.
        val permissionCallbackId = pendingPermissionCallbackId ?: return@registerForActivityResult
        androidApi.onPermissionResult(permissionCallbackId, pendingPermission ?: "", granted)
        pendingPermissionCallbackId = null
        pendingPermission = null
    }

    // Picked file is read off the UI thread and returned to JS as base64
    private val pickFileLauncher = registerForActivityResult(
        ActivityResultContracts.GetContent()
    ) { uri ->
        val callbackId = pendingFileCallbackId
        // The id is cleared before any other check, so a stale id can never receive a later pick,
        // even when the pick is cancelled.
        pendingFileCallbackId = null
        if (callbackId == null) return@registerForActivityResult
        if (uri == null) {
            androidApi.onFilePicked(callbackId, null, "cancelled")
            return@registerForActivityResult
        }
        // A read of up to 16 MB plus base64 encoding would block the UI thread. Both outcomes are
        // posted back with runOnUiThread before reaching androidApi.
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

    /**
     * Prepare a FileProvider URI in the cache dir for a web `<input capture>` request.
     */
    fun prepareWebCaptureUri(): Uri? {
        return try {
            // The millisecond timestamp gives each capture its own file name. Despite its name,
            // dir is the target file, and mkdirs only makes sure cacheDir exists.
            val dir = java.io.File(cacheDir, "web_capture_${System.currentTimeMillis()}.jpg")
            dir.parentFile?.mkdirs()
            pendingWebCaptureFile = dir
            // The authority must match the FileProvider declared for "$packageName.fileprovider",
            // or getUriForFile throws and null is returned.
            FileProvider.getUriForFile(this, "$packageName.fileprovider", dir)
        } catch (e: Exception) {
            Log.e("WebViewActivity", "File provider setup failed for <input capture>", e)
            // Cleared so that a failed setup leaves no stale file for the capture result to
            // consume.
            pendingWebCaptureFile = null
            null
        }
    }

    private fun readConfigJson(context: Context = this): String {
        return try {
            // The encrypted runtime.cache is preferred. Any failure, whether a missing asset or a
            // failed decrypt, falls back to plain config.json. If that also throws, the exception
            // reaches the caller.
            context.assets.open("www/runtime.cache").use { ConfigCrypto.decryptConfig(it) }.toString(Charsets.UTF_8)
        } catch (e: Exception) {
            context.assets.open("www/config.json").bufferedReader().use { it.readText() }
        }
    }

    private fun readDisplayConfig(): DisplayConfig {
        return try {
            val jsonString = readConfigJson()
            val json = JSONObject(jsonString)

            // Every key is optional and falls back to its default. Alphas are clamped, so 150
            // becomes 100. Consent values outside -1..1 become -1, and a rating outside G/PG/T/MA
            // becomes "". Debug geography is used only when both admobUseTestAds and
            // umpDebugEnabled are true.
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
                admobUseDebugGeo = json.optBoolean("admobUseTestAds", false) && json.optBoolean("umpDebugEnabled", false),
                debugGeography = json.optString("umpDebugGeography", "DISABLED"),
                testDeviceIds = parseTestDeviceIds(json.optJSONArray("umpTestDeviceIds")),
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
            // Malformed JSON, or neither config asset being readable, yields an all-default
            // config.
            DisplayConfig()
        }
    }

    private fun readUriContentResult(uri: Uri): UriReadResult {
        return try {
            // The limit is 16,777,216 raw bytes, checked before encoding. Base64 grows that by
            // 4/3, to about 22.4 MB of text.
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
                // read returns -1 at end of stream. The loop also stops on a 0-byte read.
                while (stream.read(buf).also { n = it } > 0) {
                    total += n
                    // The read stops as soon as the running total passes the limit, and use still
                    // closes the stream.
                    if (total > maxBytes) return UriReadResult.Error("file_too_large")
                    out.write(buf, 0, n)
                }
                val b64 = android.util.Base64.encodeToString(out.toByteArray(), android.util.Base64.NO_WRAP)
                UriReadResult.Content(b64)
            }
        } catch (e: Exception) {
            Log.e("WebViewActivity", "readUriContentResult failed", e)
            // When the exception has a message, JS receives that text rather than a fixed code.
            UriReadResult.Error(e.message ?: "read_failed")
        }
    }

    private fun requestLaunchPermissions(perms: List<String>) {
        if (perms.isEmpty()) return
        // Entries without a runtime mapping are dropped. distinct handles several entries that map
        // to the same runtime permission.
        val runtimePerms = perms.mapNotNull { toRuntimePermission(it) }
        val needed = runtimePerms.distinct()
        // This launcher's result is ignored, so denials here are not reported to JS.
        if (needed.isNotEmpty()) launchPermissionsLauncher.launch(needed.toTypedArray())
    }

    /**
     * Resolve a configured bar colour string to an ARGB int. When the string
     * does not parse and [autoIfMainBar] is set while `showActionBar` is on,
     * the primary colour is used; otherwise the result is black.
     */
    private fun resolveBarColor(value: String, autoIfMainBar: Boolean): Int {
        // An explicit colour always wins. The primary colour is used only for the main bar while
        // the action bar is shown, and everything else falls back to black.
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

    private fun notifyDownloadSavedToAppStorage(fileName: String) {
        // Reported as success, with a note that the file went to app storage instead.
        androidApi.onDownloadResult(fileName, true, "saved_to_app_storage")
        Toast.makeText(this, getString(R.string.download_completed, fileName), Toast.LENGTH_SHORT).show()
    }

    private fun notifyDownloadFailed(fileName: String, error: Exception, fallbackError: Exception) {
        // JS gets error's message first, then fallbackError's, then "save_failed". The toast shows
        // only fallbackError's message.
        androidApi.onDownloadResult(fileName, false, error.message ?: fallbackError.message ?: "save_failed")
        Toast.makeText(
            this,
            getString(R.string.download_failed, fallbackError.message ?: ""),
            Toast.LENGTH_SHORT
        ).show()
    }
}
