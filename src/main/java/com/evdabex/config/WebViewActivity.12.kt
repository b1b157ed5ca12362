package com.evdabex.config

import android.app.Dialog
import android.webkit.JavascriptInterface
import androidx.activity.ComponentActivity

class WebViewActivity : ComponentActivity() {

    /**
     * Matches ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, so unlocking before a configured value
     * is stored leaves the orientation to the system.
     */
    private var configuredOrientation: Int = -1
    private var noInternetDialog: Dialog? = null

    /** Display settings of the app, with the defaults used when a value is not given. */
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
        val permissions: List<String> = emptyList(),
        val webViewSettings: WebViewSettings = WebViewSettings(),
        val admobChildDirectedTreatment: Int = -1,
        val admobUnderAgeOfConsent: Int = -1,
        val admobMaxAdContentRating: String = "",
        val umpDebugEnabled: Boolean = false,
        val umpDebugGeography: String = "DISABLED",
        val umpTestDeviceIds: List<String> = emptyList(),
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
        val pdfReaderJson: String = ""
    )

    /** Flag the page can set through JavaScript to block pull-to-refresh. */
    class PullRefreshGuard {
        // The page sets this on the WebView's JavaScript bridge thread, not the UI thread, so it
        // needs volatile for the UI thread to see the change.
        @Volatile
        var blocked: Boolean = false
            // Only the setter is exposed to the page, so scripts can change the flag but cannot
            // read it.
            @JavascriptInterface set
    }

    /** Result of reading a URI: its content as base64, or an error code. */
    sealed class UriReadResult {
        data class Content(val base64: String) : UriReadResult()
        data class Error(val code: String) : UriReadResult()
    }

    /**
     * These methods have no Kotlin callers; only page JavaScript calls them.
     */
    @Suppress("unused")
    inner class WebCompatBridge {
        @JavascriptInterface
        fun lockOrientation(type: String): String {
            // Unrecognised types are rejected with "invalid_orientation"; an empty string means
            // the request was accepted.
            val orientation = webOrientationToActivity(type) ?: return "invalid_orientation"
            // Bridge calls arrive off the main thread, so the change is posted to it and may apply
            // after this returns.
            runOnUiThread {
                requestedOrientation = orientation
            }
            return ""
        }

        @JavascriptInterface
        fun unlockOrientation() {
            runOnUiThread {
                // This restores the configured orientation, not whatever was in effect before the
                // lock.
                requestedOrientation = configuredOrientation
            }
        }
    }

}
