package com.evdabex.config

import com.google.android.gms.ads.RequestConfiguration

/**
 * The SDK-wide request settings from config: -1 leaves a consent tag unspecified, 0 and 1 set it
 * false and true; a rating outside G/PG/T/MA leaves the rating unspecified.
 */
fun WebViewActivity.DisplayConfig.adRequestConfiguration(): RequestConfiguration =
    RequestConfiguration.Builder()
        .setTagForChildDirectedTreatment(
            when (admobChildDirectedTreatment) {
                1 -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_TRUE
                0 -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_FALSE
                else -> RequestConfiguration.TAG_FOR_CHILD_DIRECTED_TREATMENT_UNSPECIFIED
            }
        )
        .setTagForUnderAgeOfConsent(
            when (admobUnderAgeOfConsent) {
                1 -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_TRUE
                0 -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_FALSE
                else -> RequestConfiguration.TAG_FOR_UNDER_AGE_OF_CONSENT_UNSPECIFIED
            }
        )
        .setMaxAdContentRating(
            when (admobMaxAdContentRating) {
                "G" -> RequestConfiguration.MAX_AD_CONTENT_RATING_G
                "PG" -> RequestConfiguration.MAX_AD_CONTENT_RATING_PG
                "T" -> RequestConfiguration.MAX_AD_CONTENT_RATING_T
                "MA" -> RequestConfiguration.MAX_AD_CONTENT_RATING_MA
                else -> RequestConfiguration.MAX_AD_CONTENT_RATING_UNSPECIFIED
            }
        )
        .setTestDeviceIds(admobTestDeviceIds)
        .build()

/**
 * The unit id a load of [type] ("banner", "interstitial", "rewarded") uses: the test unit of that
 * type in test mode, else the given id trimmed, else the configured one.
 */
fun WebViewActivity.DisplayConfig.adUnitIdForRequest(type: String, adUnitId: String): String {
    if (admobUseTestAds) {
        when (type) {
            "banner" -> return AdMobBridge.TEST_BANNER_ID
            "interstitial" -> return AdMobBridge.TEST_INTERSTITIAL_ID
            "rewarded" -> return AdMobBridge.TEST_REWARDED_ID
        }
    }
    if (adUnitId.isNotBlank()) return adUnitId.trim()
    return when (type) {
        "banner" -> admobBannerUnitId
        "interstitial" -> admobInterstitialUnitId
        "rewarded" -> admobRewardedUnitId
        else -> ""
    }.trim()
}
