package com.evdabex.config

import android.app.Dialog
import androidx.activity.ComponentActivity

/**
 * DisplayConfig is nested without the inner modifier, so it can be built without an activity
 * instance. Only mode and url have no default, so DisplayConfig(mode, url) is a complete config.
 * Because it is a data class, copy(...) can change single fields and equality compares every
 * field.
 */
class WebViewActivity : ComponentActivity() {

    /**
     * Holds the dialog instance and is null while none is held. It is separate from
     * DisplayConfig.noInternetDialog, which has the same name but is only the Boolean flag in the
     * settings.
     */
    private var noInternetDialog: Dialog? = null


    /**
     * Display, splash, system bar, consent and AdMob settings for the web view screen.
     */
    data class DisplayConfig(
        val mode: String,
        val url: String,
        val showHeader: Boolean = true,
        val showActionBar: Boolean = true,
        val keepScreenOn: Boolean = false,
        val showCameraCutout: Boolean = false,
        val desktopMode: Boolean = false,
        val pullToRefresh: Boolean = true,
        val noInternetDialog: Boolean = true,
        val loadingIndicator: Boolean = true,
        val backHistoryNavigation: Boolean = true,
        val exitConfirmationDialog: Boolean = true,
        val orientation: String = "unspecified",
        val primaryColor: String = "",
        val hasSplash: Boolean = false,
        val splashBgColor: String = "",
        val splashFadeOut: Boolean = true,
        val splashLoaderStyle: String = "circle",
        val splashIconSize: Int = 150,
        val splashIconRadius: Int = 0,
        val splashLoaderSize: Int = 40,
        val splashSpacing: Int = 10,
        val splashDuration: Int = 2000,
        val splashLoaderThickness: Int = 3,
        val splashFadeDuration: Int = 500,
        val splashLoaderColor: String = "",
        val splashFullScreen: Boolean = true,
        val splashHideLoader: Boolean = false,
        val colorMode: String = "native",
        val webBackgroundColor: String = "",
        val statusBarColor: String = "",
        val statusBarAlpha: Int = 70,
        val statusBarIcons: String = "auto",
        val navBarColor: String = "",
        val navBarAlpha: Int = 70,
        val navBarIcons: String = "auto",
        val showWatermark: Boolean = true,
        val isPro: Boolean = false,
        val permissions: List<String> = emptyList(),
        val webViewSettings: WebViewSettings = WebViewSettings(),
        val admobChildDirectedTreatment: Int = 0,
        val admobUnderAgeOfConsent: Int = 0,
        val admobMaxAdContentRating: String = "T",
        val umpDebugEnabled: Boolean = false,
        val umpDebugGeography: String = "disabled",
        val umpTestDeviceIds: List<String> = emptyList(),
        val admobEnabled: Boolean = false,
        val admobAppId: String = "",
        val admobBannerUnitId: String = "",
        val admobInterstitialUnitId: String = "",
        val admobRewardedUnitId: String = "",
        val admobBannerPosition: String = "top",
        val admobShowBannerOnStart: Boolean = false,
        val admobTestDeviceIds: List<String> = emptyList(),
        val admobAutoLoadInterstitial: Boolean = true,
        val admobAutoLoadRewarded: Boolean = true,
        val admobUseTestAds: Boolean = false,
        val admobBannerEnabled: Boolean = false,
        val admobInterstitialEnabled: Boolean = false,
        val admobRewardedEnabled: Boolean = false,
        val admobInterstitialIntervalSeconds: Int = 0,
        val admobInterstitialPageCount: Int = 0,
        val pdfReaderJson: String = "",
    )
}
