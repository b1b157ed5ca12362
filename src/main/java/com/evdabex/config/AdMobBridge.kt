/*
 * Connects an app's WebView to the Mobile Ads SDK for banner, interstitial and rewarded ads, and
 * reports every outcome as a named event with a JSON payload through `emit`. Load requests pass
 * through `withAdPermission`, which either starts the load right away or queues it in
 * `pendingLoads` until consent allows ads and the SDK is initialized. Once consent first allows
 * ads, the SDK is initialized; `flushLoads` then runs the queued loads and schedules the
 * configured default ones. In-flight loads are tracked per ad type by a ticket, and `adEpoch` is
 * raised on destroy or when consent is withdrawn so that late SDK callbacks are dropped. Show
 * calls run on the main thread and check activity state, consent and initialization through
 * `allowShow` before touching an ad.
 */
package com.evdabex.config

import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import androidx.camera.core.impl.utils.futures.RewardFutureCompleter
import com.google.android.gms.ads.AdError
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import com.google.android.gms.ads.FullScreenContentCallback
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.MobileAds
import com.google.android.gms.ads.initialization.AdapterStatus
import com.google.android.gms.ads.interstitial.InterstitialAd
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback
import com.google.android.gms.ads.rewarded.RewardItem
import com.google.android.gms.ads.rewarded.RewardedAd
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback
import org.json.JSONObject

/**
 * Most state is read and written on the main looper, because load and show work is posted through
 * `mainHandler`. The owning activity must forward `onResume`, `onPause`, `onPageLoaded` and
 * `destroy` for the resume checks and the auto-show timer to work.
 */
class AdMobBridge(
    private val activity: WebViewActivity,
    private val config: WebViewActivity.DisplayConfig,
    val emit: (String, JSONObject) -> Unit,
) {
    companion object {
        const val TAG = "AdMobBridge"
        const val TEST_BANNER_ID = "ca-app-pub-3940256099942544/6300978111"
        const val TEST_INTERSTITIAL_ID = "ca-app-pub-3940256099942544/1033173712"
        const val TEST_REWARDED_ID = "ca-app-pub-3940256099942544/5224354917"

        // Statics the Java helper classes call; each runs the member its name says.
        @JvmStatic fun loadBannerTask(b: AdMobBridge, adUnitId: String, position: String): Any = b.loadBanner(adUnitId, position)
        @JvmStatic fun showBannerTask(b: AdMobBridge): Any = b.showBanner()
        @JvmStatic fun hideBannerTask(b: AdMobBridge): Any = b.hideBanner()
        @JvmStatic fun updateBannerMarginsTask(b: AdMobBridge): Any = b.updateBannerMargins()
        @JvmStatic fun loadInterstitialTask(b: AdMobBridge, adUnitId: String): Any = b.loadInterstitial(adUnitId)
        @JvmStatic fun showInterstitialTask(b: AdMobBridge): Any = b.showInterstitial()
        @JvmStatic fun loadRewardedLater(b: AdMobBridge, adUnitId: String): Any = b.loadRewarded(adUnitId)
        @JvmStatic fun showRewardedTask(b: AdMobBridge, callbackName: String?): Any = b.showRewarded(callbackName)
        @JvmStatic fun withAdPermissionTask(b: AdMobBridge, type: String, key: String, action: () -> Unit): Any = b.withAdPermission(type, key, action)
        @JvmStatic fun invokeAction(action: () -> Unit) = action()
        @JvmStatic fun flushLoadsTask(b: AdMobBridge) = b.flushLoads()
        @JvmStatic fun runAutoShowTick(b: AdMobBridge) = b.autoShowInterstitialTick()
        @JvmStatic fun startConsent(b: AdMobBridge) { b.consent?.start() }
        @JvmStatic fun emitInitializeResult(b: AdMobBridge) = b.initializeFromJs()
        @JvmStatic fun resetConsentTask(b: AdMobBridge) = b.resetConsent()
        @JvmStatic fun showPrivacyOptionsTask(b: AdMobBridge) = b.showPrivacyOptions()
        @JvmStatic fun onRewardEarned(b: AdMobBridge, showEpoch: Long, callbackName: String?, reward: RewardItem) = b.onRewardEarned(showEpoch, callbackName, reward)
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Only ever holds "top" or "bottom"; `loadBannerNow` and `applyBannerPosition` normalize every
     * other input to one of these.
     */
    private var bannerPosition = "bottom"

    private var bannerAdView: AdView? = null
    /**
     * Holds the previous `canRequestAds`, so that `onConsentChanged` can tell when consent goes
     * from allowed to not allowed.
     */
    private var consentWasAllowed = false

    @Volatile
    private var bannerLoaded = false

    /**
     * True while the page wants the banner visible. It starts from config and is cleared by
     * `hideBannerNow`; loads attach the view only while it is set.
     */
    @Volatile
    private var bannerWanted = config.admobShowBannerOnStart
    /**
     * Stays null when ads were disabled at construction, and every consent check then reads as not
     * allowed.
     */
    private var consent: ConsentManager? = null
    /**
     * Once set, every later `withAdPermissionNow` call fails at once with this error.
     */
    private var initializationError: String? = null
    /**
     * Guards `initializeSdkOnce`, so it runs a single time even if consent changes again.
     */
    private var initializationStarted = false

    @Volatile
    private var isInitialized = false

    @Volatile
    private var interstitialAd: InterstitialAd? = null
    /**
     * Wall-clock time in milliseconds of the last interstitial `show`, used by the interval cap; 0
     * lets the first show through.
     */
    private var lastInterstitialShowTime = 0L
    private var pageLoadCounter = 0
    private var resumed = false

    @Volatile
    private var rewardedAd: RewardedAd? = null

    /**
     * Makes `flushLoads` queue the default loads only once per consent grant; `onConsentChanged`
     * resets it when consent is withdrawn.
     */
    private var initialLoadsScheduled = false
    /**
     * A single runnable instance, so `removeCallbacks` can cancel the pending auto-show tick.
     */
    private val autoShowRunnable = Runnable { autoShowInterstitialTick() }
    private val pendingLoads = PendingAdLoads()
    /**
     * Ad type to the load action running now, kept so `onConsentChanged` can queue it again and
     * `destroy` can report it.
     */
    private val activeLoads = LinkedHashMap<String, () -> Unit>()
    /**
     * Ad type to the ticket of its current load; a type with an entry counts as loading.
     */
    private val loading = LinkedHashMap<String, Long>()
    /**
     * Ad type to the key of its current load (unit id, plus position for banners), used to spot
     * duplicate requests.
     */
    private val loadingKey = LinkedHashMap<String, String>()
    private var ticketCounter = 0L
    /**
     * Each load and reward callback captures this value and ignores itself if it has changed
     * since.
     */
    private var adEpoch = 0L

    @Volatile
    private var destroyed = false

    /**
     * The consent manager's `start` is posted rather than called, so it runs after the constructor
     * has returned.
     */
    init {
        if (isEnabled()) {
            consent = ConsentManager(activity, config, emit, ::onConsentChanged)
            mainHandler.post { consent?.start() }
        }
    }

    private fun runOnUiThread(action: () -> Unit) {
        mainHandler.post { action() }
    }

    private fun buildAdRequest(): AdRequest {
        return AdRequest.Builder().build()
    }

    /**
     * Tickets only grow, so a newer load for the same type replaces the entry and makes the older
     * load's callbacks fail the match in `acceptLoad` and `finishLoad`.
     */
    private fun beginLoad(type: String): Long {
        val ticket = ++ticketCounter
        loading[type] = ticket
        return ticket
    }

    /**
     * A load result counts only if the bridge is alive, no epoch bump happened since the load
     * began, the ticket is still current for the type, and consent still allows ads.
     */
    private fun acceptLoad(type: String, ticket: Long, epoch: Long): Boolean {
        if (destroyed || adEpoch != epoch || loading[type] != ticket) return false
        val manager = consent
        return manager?.canLoadAds() == true
    }

    /**
     * Only the current ticket clears the entry. `flushLoads` is posted, not called, so queued
     * loads for this type run on a later turn of the looper instead of inside the SDK callback.
     */
    private fun finishLoad(type: String, ticket: Long) {
        if (loading[type] == ticket) {
            loading.remove(type)
            activeLoads.remove(type)
            mainHandler.post { flushLoads() }
        }
    }

    /**
     * Example: with an interval of 30 seconds the limit is 30000 ms, so a show 20000 ms after the
     * last one returns false. An interval of 0 or less never caps.
     */
    private fun canShowInterstitialNow(): Boolean {
        val intervalMs = config.admobInterstitialIntervalSeconds * 1000L
        if (intervalMs <= 0L) return true
        return System.currentTimeMillis() - lastInterstitialShowTime >= intervalMs
    }

    private fun adEventJson(type: String, adUnitId: String) = JSONObject().apply {
        put("type", type)
        put("adUnitId", adUnitId)
    }

    /**
     * Emits `adFailedToShow` with one reason whenever it returns false. The `when` is ordered, so
     * a destroyed activity wins over a paused one, and so on down the list.
     */
    private fun allowShow(type: String): Boolean {
        if (!destroyed && !activity.isFinishing && !activity.isDestroyed &&
            resumed && isInitialized && consent?.canLoadAds() == true
        ) return true
        val consentSnapshot = consent?.snapshot
        emit(
            "adFailedToShow",
            adEventJson(type, "").put(
                "error",
                when {
                    destroyed || activity.isFinishing || activity.isDestroyed -> "activity_destroyed"
                    !resumed -> "activity_not_resumed"
                    !isEnabled() -> "ads_disabled"
                    consentSnapshot?.inProgress == true -> "consent_pending"
                    // Reached when consent allows ads, so the failing check was `isInitialized`.
                    consent?.canLoadAds() == true -> "sdk_not_ready"
                    else -> "consent_required"
                },
            ),
        )
        return false
    }

    /**
     * Removes any queued tick first, so at most one auto-show runnable is ever pending.
     */
    private fun scheduleAutoShowInterstitial() {
        mainHandler.removeCallbacks(autoShowRunnable)
        val intervalMs = config.admobInterstitialIntervalSeconds * 1000L
        if (destroyed || !resumed || !isInitialized || !canRequestAds() || intervalMs <= 0L) return
        mainHandler.postDelayed(autoShowRunnable, intervalMs)
    }

    /**
     * Shows the interstitial if one is ready, or else starts a load for a later tick. It then
     * reschedules itself, and `scheduleAutoShowInterstitial` stops the cycle once the bridge is
     * paused, destroyed or without consent.
     */
    private fun autoShowInterstitialTick() {
        val adUnitId = getInterstitialId() ?: return
        if (canShowInterstitialNow()) {
            if (interstitialAd != null) {
                showInterstitial()
            } else {
                loadInterstitial(adUnitId)
            }
        }
        scheduleAutoShowInterstitial()
    }

    /**
     * Test ads skip the app id requirement, so test mode with a blank app id still counts as
     * enabled.
     */
    fun isEnabled(): Boolean = config.admobEnabled && (config.admobUseTestAds || !config.admobAppId.isBlank())

    fun isInitialized(): Boolean = isInitialized

    /**
     * In test mode the test unit is returned even when the banner is disabled in config. Otherwise
     * the configured id is returned, trimmed, or null when the banner is disabled or the id is
     * blank.
     */
    fun getBannerId(): String? {
        if (!config.admobEnabled) return null
        return if (config.admobUseTestAds) TEST_BANNER_ID else {
            if (config.admobBannerEnabled && !config.admobBannerUnitId.isBlank()) config.admobBannerUnitId.trim() else null
        }
    }

    fun getInterstitialId(): String? {
        if (!config.admobEnabled) return null
        return if (config.admobUseTestAds) TEST_INTERSTITIAL_ID else {
            if (config.admobInterstitialEnabled && !config.admobInterstitialUnitId.isBlank()) config.admobInterstitialUnitId.trim() else null
        }
    }

    fun getRewardedId(): String? {
        if (!config.admobEnabled) return null
        return if (config.admobUseTestAds) TEST_REWARDED_ID else {
            if (config.admobRewardedEnabled && !config.admobRewardedUnitId.isBlank()) config.admobRewardedUnitId.trim() else null
        }
    }

    fun isInterstitialLoaded(): Boolean = interstitialAd != null

    fun isRewardedLoaded(): Boolean = rewardedAd != null

    fun isBannerLoaded(): Boolean = bannerLoaded

    /**
     * Called from `onConsentChanged` each time consent allows ads; the flag makes only the first
     * call do anything.
     */
    private fun initializeSdkOnce() {
        if (initializationStarted || destroyed) return
        initializationStarted = true
        try {
            MobileAds.setRequestConfiguration(config.adRequestConfiguration())
            // The completion listener is handed off to `mainHandler`, because the state below is
            // main-thread state.
            MobileAds.initialize(activity) { status ->
                mainHandler.post {
                    if (destroyed || activity.isFinishing || activity.isDestroyed) return@post
                    // Set even when some adapters are not READY; that case is reported only
                    // through `success` being false.
                    isInitialized = true
                    val adapterStatusMap = status.adapterStatusMap
                    // Example: with 3 adapters and one not READY, the event has `success` false,
                    // `adapterCount` 3 and `notInitialized` 1.
                    val notInitialized = adapterStatusMap.values.count { adapter ->
                        adapter.initializationState != AdapterStatus.State.READY
                    }
                    emit(
                        "admobInitialized",
                        JSONObject().apply {
                            put("success", notInitialized == 0)
                            put("adapterCount", adapterStatusMap.size)
                            put("notInitialized", notInitialized)
                            put("error", if (notInitialized > 0) "adapter_not_initialized" else "")
                        },
                    )
                    // Runs the loads queued while the SDK was starting.
                    flushLoads()
                }
            }
        } catch (error: Exception) {
            // Loads already queued are failed now, and the stored error makes
            // `withAdPermissionNow` reject all later ones.
            initializationError = "ad_initialization_failed"
            Log.e(TAG, "Ad initialization failed", error)
            failPending("ad_initialization_failed")
            emit("adInitFailed", JSONObject().put("error", "ad_initialization_failed"))
        }
    }

    /**
     * Does nothing until both `isInitialized` and consent allow ads, so loads queued earlier stay
     * in `pendingLoads`.
     */
    private fun flushLoads() {
        if (destroyed || !isInitialized) return
        val manager = consent
        if (manager?.canLoadAds() != true) return
        // The defaults for configured types are queued only if the caller has not already queued
        // that type, so a caller's own unit id or position is kept.
        if (!initialLoadsScheduled) {
            initialLoadsScheduled = true
            getBannerId()?.let {
                if (!pendingLoads.contains("banner")) pendingLoads.put("banner") { loadBanner(it, config.admobBannerPosition) }
            }
            getInterstitialId()?.let {
                if (!pendingLoads.contains("interstitial")) pendingLoads.put("interstitial") { loadInterstitial(it) }
            }
            getRewardedId()?.let {
                if (!pendingLoads.contains("rewarded")) pendingLoads.put("rewarded") { loadRewarded(it) }
            }
            scheduleAutoShowInterstitial()
        }
        // Each queued action normally re-enters `withAdPermission`, which posts again, so the
        // loads start on later turns of the looper.
        pendingLoads.drain().forEach { it.invoke() }
    }

    /**
     * Sends one `adFailedToLoad` for each queued type, with an empty `adUnitId`, and leaves the
     * queue empty.
     */
    private fun failPending(error: String) {
        pendingLoads.clear().forEach { type ->
            emit(
                "adFailedToLoad",
                adEventJson(type, "")
                    .put("error", error)
                    .put("message", error),
            )
        }
    }

    /**
     * Reports the consent state plus `initialized`; it does not start the SDK itself.
     */
    fun initializeFromJs() {
        mainHandler.post {
            emit("adResult", consentStatusJson().put("initialized", isInitialized))
        }
    }

    fun loadBanner(adUnitId: String, position: String) {
        val finalAdUnitId = config.adUnitIdForRequest("banner", adUnitId)
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "banner")
            return
        }
        // The key includes the position, so the same unit asked for at a new position is not
        // treated as a duplicate load.
        withAdPermission("banner", "$finalAdUnitId|$position") {
            loadBannerNow(position, finalAdUnitId)
        }
    }

    /** Creates a fixed-size banner for the requested position and starts loading it. */
    private fun loadBannerNow(position: String, adUnitId: String) {
        // The ticket is taken before `removeBanner`, and any older banner's listener is shut out
        // by the `bannerAdView !== adView` identity check below.
        val ticket = beginLoad("banner")
        val epoch = adEpoch
        removeBanner()
        // Example: "center" with a configured position of "top" gives "top"; any value that is
        // neither "top" nor "bottom" falls back to config, and config values other than "top" give
        // "bottom".
        bannerPosition = if (position == "top") "top" else if (position == "bottom") "bottom" else if (config.admobBannerPosition == "top") "top" else "bottom"

        val adView = AdView(activity).apply {
            this.adUnitId = adUnitId
            setAdSize(AdSize.BANNER)
        }
        this.bannerAdView = adView

        adView.adListener = object : AdListener() {
            override fun onAdLoaded() {
                // The banner listener repeats the checks of `acceptLoad` using the view's identity
                // instead of the ticket, because `removeBanner` swaps the view.
                if (destroyed || adEpoch != epoch || bannerAdView !== adView) return
                val manager = consent ?: return
                if (!manager.canLoadAds()) return
                finishLoad("banner", ticket)
                bannerLoaded = true
                emit("adLoaded", adEventJson("banner", adUnitId))
            }

            override fun onAdFailedToLoad(error: LoadAdError) {
                if (destroyed || adEpoch != epoch || bannerAdView !== adView) return
                val manager = consent ?: return
                if (!manager.canLoadAds()) return
                finishLoad("banner", ticket)
                bannerLoaded = false
                emit(
                    "adFailedToLoad",
                    adEventJson("banner", adUnitId)
                        .put("code", error.code)
                        .put("message", error.message),
                )
            }
        }

        adView.loadAd(buildAdRequest())
        // The view is attached while the ad is still loading, so the slot and padding appear
        // before `onAdLoaded`.
        if (bannerWanted) attachVisibleBanner()
    }

    /**
     * Called on the main thread by `showBanner`, `onResume` and `loadBannerNow`.
     */
    private fun attachVisibleBanner() {
        if (!bannerWanted || !resumed || destroyed) return
        // After `allowShow` has reported the failure, this asks for a new load, which
        // `withAdPermission` defers until consent and the SDK allow it.
        if (!allowShow("banner")) {
            getBannerId()?.let { loadBanner(it, bannerPosition) }
            return
        }
        // With no view yet, a load is started; that load attaches the view itself, since
        // `bannerWanted` is set.
        val adView = bannerAdView ?: run {
            getBannerId()?.let {
                loadBanner(it, bannerPosition)
                return
            }
            emitAdError("adFailedToLoad", "Banner ad is not enabled in Project Settings.", "banner")
            return
        }
        // Falls back to the WebView's parent only when `android.R.id.content` is not found and
        // that parent is a `FrameLayout`.
        val rootContent = activity.findViewById<FrameLayout>(android.R.id.content)
            ?: (activity.findViewById<View>(R.id.webview)?.parent as? FrameLayout)
        rootContent?.let { attachBanner(it, adView) }
        adView.visibility = View.VISIBLE
        activity.updateBannerPadding(true, bannerPosition == "top")
    }

    private fun attachBanner(rootContent: FrameLayout, adView: AdView) {
        // An already attached view is left as it is; adding a view that has a parent throws on
        // Android.
        if (adView.parent != null) return
        val top = bannerPosition == "top"
        val insets = activity.getSystemBarInsets()
        val actionBarHeight = activity.getTopActionBarHeight()
        val layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
        ).apply {
            // The banner is centered horizontally and pinned to the top or bottom edge.
            gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
            if (top) {
                // The top banner sits below the action bar when one is present, and otherwise uses
                // `insets.top`.
                topMargin = if (actionBarHeight > 0) actionBarHeight else insets.top
            } else {
                // A bottom banner is lifted above the bottom system bar inset.
                bottomMargin = insets.bottom
            }
        }
        rootContent.addView(adView, layoutParams)
        activity.updateBannerPadding(true, top)
    }

    /**
     * Destroys the view and clears the layout padding. The next banner needs a new `AdView`, and
     * `bannerWanted` is left unchanged.
     */
    private fun removeBanner() {
        bannerAdView?.apply {
            (parent as? FrameLayout)?.removeView(this)
            destroy()
        }
        bannerAdView = null
        bannerLoaded = false
        activity.updateBannerPadding(false, bannerPosition == "top")
    }

    /**
     * The view stays attached but hidden. Clearing `bannerWanted` stops `onResume` and later loads
     * from showing it again.
     */
    private fun hideBannerNow() {
        bannerWanted = false
        bannerAdView?.visibility = View.GONE
        activity.updateBannerPadding(false, bannerPosition == "top")
    }

    /**
     * Uses the same margins as `attachBanner`, and also zeroes the margin on the other edge,
     * because the position may have flipped since the view was attached.
     */
    fun updateBannerMargins() {
        runOnUiThread {
            val adView = bannerAdView ?: return@runOnUiThread
            val top = bannerPosition == "top"
            val insets = activity.getSystemBarInsets()
            val actionBarHeight = activity.getTopActionBarHeight()
            // A view with no `FrameLayout` params, for example one not yet attached, is skipped.
            val lp = adView.layoutParams as? FrameLayout.LayoutParams ?: return@runOnUiThread
            lp.gravity = (if (top) Gravity.TOP else Gravity.BOTTOM) or Gravity.CENTER_HORIZONTAL
            if (top) {
                lp.topMargin = if (actionBarHeight > 0) actionBarHeight else insets.top
                lp.bottomMargin = 0
            } else {
                lp.topMargin = 0
                lp.bottomMargin = insets.bottom
            }
            adView.layoutParams = lp
        }
    }

    fun loadInterstitial(adUnitId: String) {
        val finalAdUnitId = config.adUnitIdForRequest("interstitial", adUnitId)
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "interstitial")
            return
        }
        withAdPermission("interstitial", finalAdUnitId) {
            loadInterstitialNow(finalAdUnitId)
        }
    }

    /**
     * The ticket and epoch captured here let `acceptLoad` drop results from loads that were
     * superseded, or that finished after `destroy` or after consent was withdrawn.
     */
    private fun loadInterstitialNow(adUnitId: String) {
        val ticket = beginLoad("interstitial")
        val epoch = adEpoch
        InterstitialAd.load(
            activity,
            adUnitId,
            buildAdRequest(),
            object : InterstitialAdLoadCallback() {
                override fun onAdLoaded(ad: InterstitialAd) {
                    // The check comes before `finishLoad`, so a stale callback leaves the current
                    // load's bookkeeping alone.
                    if (!acceptLoad("interstitial", ticket, epoch)) return
                    finishLoad("interstitial", ticket)
                    interstitialAd = ad
                    ad.fullScreenContentCallback = fullScreenCallback("interstitial", adUnitId, ad)
                    emit("adLoaded", adEventJson("interstitial", adUnitId))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (!acceptLoad("interstitial", ticket, epoch)) return
                    finishLoad("interstitial", ticket)
                    interstitialAd = null
                    emit(
                        "adFailedToLoad",
                        adEventJson("interstitial", adUnitId)
                            .put("code", error.code)
                            .put("message", error.message),
                    )
                }
            },
        )
    }

    /**
     * The enabled check runs on the calling thread; all other checks run on the main thread.
     */
    fun showInterstitial() {
        if (!isEnabled()) {
            emitAdError("adFailedToShow", "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.", "interstitial")
            return
        }
        runOnUiThread {
            if (!allowShow("interstitial")) return@runOnUiThread
            // A capped call is reported as `adSkipped`; no load is started.
            if (!canShowInterstitialNow()) {
                emit("adSkipped", adEventJson("interstitial", "").put("reason", "frequency_capped"))
                return@runOnUiThread
            }
            val ad = interstitialAd
            val adUnitId = getInterstitialId()
            if (ad != null) {
                // The show time is stored before `show`, so the auto-show timer and later calls
                // respect the interval even if the show then fails.
                lastInterstitialShowTime = System.currentTimeMillis()
                ad.show(activity)
            } else if (adUnitId != null) {
                // With no ad ready, a load is started and this call is still reported as failed,
                // so the page has to call show again.
                loadInterstitial(adUnitId)
                emit(
                    "adFailedToShow",
                    adEventJson("interstitial", adUnitId)
                        .put("message", "Interstitial ad is loading in background. Please try again in a few seconds."),
                )
            } else {
                emit("adFailedToShow", adEventJson("interstitial", "").put("message", "Interstitial ad is not enabled in Project Settings."))
            }
        }
    }

    fun loadRewarded(adUnitId: String) {
        val finalAdUnitId = config.adUnitIdForRequest("rewarded", adUnitId)
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob not configured", "rewarded")
            return
        }
        withAdPermission("rewarded", finalAdUnitId) {
            loadRewardedNow(finalAdUnitId)
        }
    }

    /**
     * Follows the same ticket and epoch pattern as `loadInterstitialNow`.
     */
    private fun loadRewardedNow(adUnitId: String) {
        val ticket = beginLoad("rewarded")
        val epoch = adEpoch
        RewardedAd.load(
            activity,
            adUnitId,
            buildAdRequest(),
            object : RewardedAdLoadCallback() {
                override fun onAdLoaded(ad: RewardedAd) {
                    if (!acceptLoad("rewarded", ticket, epoch)) return
                    finishLoad("rewarded", ticket)
                    rewardedAd = ad
                    ad.fullScreenContentCallback = fullScreenCallback("rewarded", adUnitId, ad)
                    emit("adLoaded", adEventJson("rewarded", adUnitId))
                }

                override fun onAdFailedToLoad(error: LoadAdError) {
                    if (!acceptLoad("rewarded", ticket, epoch)) return
                    finishLoad("rewarded", ticket)
                    rewardedAd = null
                    emit(
                        "adFailedToLoad",
                        adEventJson("rewarded", adUnitId)
                            .put("code", error.code)
                            .put("message", error.message),
                    )
                }
            },
        )
    }

    /**
     * Unlike `showInterstitial`, every check runs on the main thread, and there is no frequency
     * cap.
     */
    fun showRewarded(callbackName: String? = null) {
        runOnUiThread {
            if (!allowShow("rewarded")) return@runOnUiThread
            if (!isEnabled()) {
                emitAdError("adFailedToShow", "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.", "rewarded")
                return@runOnUiThread
            }
            val ad = rewardedAd
            val adUnitId = getRewardedId()
            if (ad != null) {
                val showEpoch = adEpoch
                // The epoch at show time is passed along, so a reward delivered after `destroy` or
                // after consent was withdrawn is dropped by `onRewardEarned`.
                ad.show(activity, RewardFutureCompleter(this, callbackName, showEpoch))
            } else if (adUnitId != null) {
                loadRewarded(adUnitId)
                emit(
                    "adFailedToShow",
                    adEventJson("rewarded", adUnitId)
                        .put("message", "Rewarded ad is loading in background. Please try again in a few seconds."),
                )
            } else {
                emit("adFailedToShow", adEventJson("rewarded", "").put("message", "Rewarded ad is not enabled in Project Settings."))
            }
        }
    }

    /**
     * Runs through the companion's `onRewardEarned` static. The `rewardEarned` event is always
     * emitted before the optional page callback.
     */
    private fun onRewardEarned(showEpoch: Long, callbackName: String?, reward: RewardItem) {
        if (destroyed || activity.isDestroyed || activity.isFinishing || adEpoch != showEpoch) return
        emit(
            "rewardEarned",
            JSONObject().apply {
                put("type", reward.type)
                put("amount", reward.amount)
            },
        )
        if (callbackName != null) {
            // Each dot-separated segment becomes a quoted bracket index. Example: "game.onReward"
            // gives `["game"]["onReward"]`, so segment text is never read as code.
            val callbackPath = callbackName.split('.').joinToString("") { "[${JSONObject.quote(it)}]" }
            // Produces `window["game"]["onReward"] && window["game"]["onReward"](amount, "type")`,
            // which calls the function only when that final lookup exists.
            val js = "window$callbackPath && window$callbackPath(${reward.amount}, ${JSONObject.quote(reward.type)})"
            activity.getWebView().evaluateJavascript(js, null)
        }
    }

    /**
     * Example: with a page count of 3, the third load resets the counter and shows the
     * interstitial, or starts loading one if none is ready. A count of 0 or less turns this off.
     */
    fun onPageLoaded() {
        val interval = config.admobInterstitialPageCount
        if (interval <= 0) return
        pageLoadCounter++
        if (pageLoadCounter >= interval) {
            pageLoadCounter = 0
            getInterstitialId()?.let {
                if (interstitialAd != null) showInterstitial() else loadInterstitial(it)
            }
        }
    }

    /**
     * `resumed` is set before anything else, because `attachVisibleBanner` and
     * `scheduleAutoShowInterstitial` both check it.
     */
    fun onResume() {
        resumed = true
        // The flags are checked again inside the post, so a pause or destroy that arrives first
        // skips the consent refresh.
        mainHandler.post {
            if (resumed && !destroyed) consent?.onResume()
        }
        bannerAdView?.resume()
        if (bannerWanted && bannerAdView != null) attachVisibleBanner()
        scheduleAutoShowInterstitial()
    }

    /**
     * Stops the auto-show timer and pauses the banner; ads that are already loaded are kept.
     */
    fun onPause() {
        resumed = false
        mainHandler.removeCallbacks(autoShowRunnable)
        bannerAdView?.pause()
    }

    /**
     * Setting `destroyed` and raising `adEpoch` first makes every SDK callback that arrives later
     * return early.
     */
    fun destroy() {
        destroyed = true
        // Removing all messages and callbacks also drops posted `withAdPermission` calls and the
        // auto-show tick.
        adEpoch++
        mainHandler.removeCallbacksAndMessages(null)
        consent?.destroy()
        // Queued loads and in-flight loads are each reported once with `activity_destroyed` before
        // the maps are cleared.
        failPending("activity_destroyed")
        activeLoads.keys.toList().forEach { type ->
            emit("adFailedToLoad", adEventJson(type, "").put("error", "activity_destroyed"))
        }
        activeLoads.clear()
        loading.clear()
        removeBanner()
        interstitialAd = null
        rewardedAd = null
    }

    /**
     * Posting puts every permission check on the main thread, after the caller's current work has
     * finished.
     */
    private fun withAdPermission(type: String, key: String, action: () -> Unit) {
        mainHandler.post { withAdPermissionNow(type, key, action) }
    }

    /**
     * The checks run in this order: activity alive, ads enabled, no initialization error,
     * duplicate load. A load starts only when consent allows it, the SDK is ready and no load of
     * the type is running; otherwise the request fails or is queued.
     */
    private fun withAdPermissionNow(type: String, key: String, action: () -> Unit) {
        if (destroyed || activity.isDestroyed || activity.isFinishing) {
            emit("adFailedToLoad", adEventJson(type, "").put("error", "activity_destroyed"))
            return
        }
        if (!isEnabled()) {
            emit("adFailedToLoad", adEventJson(type, "").put("error", "ads_disabled"))
            return
        }
        if (initializationError != null) {
            emit("adFailedToLoad", adEventJson(type, "").put("error", initializationError))
            return
        }
        // A request with the same key while that type is loading is dropped as `already_loading`.
        // A different key for the same type falls through and is queued as the next load.
        if (loading.containsKey(type) && loadingKey[type] == key && consent?.canLoadAds() == true) {
            emit("adDeferred", adEventJson(type, "").put("error", "already_loading"))
            return
        }
        val manager = consent
        if (manager?.canLoadAds() == true && isInitialized && !loading.containsKey(type)) {
            try {
                // Key and action are recorded before the action runs, so a consent change during
                // the load can queue it again.
                loadingKey[type] = key
                activeLoads[type] = action
                action()
            } catch (error: Exception) {
                // Clearing both maps lets the next request for this type start at once.
                activeLoads.remove(type)
                loading.remove(type)
                emit(
                    "adFailedToLoad",
                    adEventJson(type, "")
                        .put("error", "ad_load_failed")
                        .put("message", error.message.orEmpty()),
                )
            }
            return
        }
        // Prompting is possible only when the consent flow is idle and ads are not allowed, so the
        // request fails instead of waiting.
        val canPrompt = manager?.snapshot?.let { !it.inProgress && !canRequestAds() } ?: false
        if (canPrompt) {
            emit("adFailedToLoad", adEventJson(type, "").put("error", "consent_required"))
        } else {
            // At most one request per type is queued: a newer request replaces the older one and
            // is reported as `superseded` when `put` returns true.
            val replaced = pendingLoads.put(type) { withAdPermission(type, key, action) }
            emit(
                "adDeferred",
                adEventJson(type, "").put("error", if (replaced) "superseded" else "consent_or_sdk_pending"),
            )
        }
    }

    /**
     * Called by `ConsentManager`. It starts the SDK and flushes the queue when ads are allowed,
     * and rolls back all ad state when consent is withdrawn.
     */
    private fun onConsentChanged(state: ConsentSnapshot) {
        if (destroyed) return
        val previousAllowed = consentWasAllowed
        consentWasAllowed = state.canRequestAds
        // `initializeSdkOnce` is a no-op after its first call, so later grants only flush the
        // queue.
        if (state.canRequestAds) {
            initializeSdkOnce()
            flushLoads()
            return
        }
        // On withdrawal, raising the epoch orphans in-flight callbacks, each in-flight action is
        // queued again under its saved key, and loaded ads and the banner are dropped.
        if (previousAllowed) {
            adEpoch++
            activeLoads.forEach { (type, action) ->
                val key = loadingKey[type].orEmpty()
                if (!pendingLoads.contains(type)) {
                    pendingLoads.put(type) { withAdPermission(type, key, action) }
                }
                emit("adDeferred", adEventJson(type, "").put("error", "consent_pending"))
            }
            activeLoads.clear()
            loading.clear()
            loadingKey.clear()
            removeBanner()
            interstitialAd = null
            rewardedAd = null
            initialLoadsScheduled = false
            mainHandler.removeCallbacks(autoShowRunnable)
        }
        // Once consent is no longer in progress, every queued load fails with `consent_required`,
        // including any just queued again above.
        if (!state.inProgress) failPending("consent_required")
    }

    fun hideBanner() {
        runOnUiThread { hideBannerNow() }
    }

    fun setBannerPosition(position: String) {
        runOnUiThread { applyBannerPosition(position) }
    }

    private fun applyBannerPosition(position: String) {
        // Any value other than "top", in any letter case, means "bottom".
        val newPosition = if (position.equals("top", ignoreCase = true)) "top" else "bottom"
        if (bannerPosition == newPosition) return
        bannerPosition = newPosition
        // An attached banner is detached and attached again, so `attachBanner` applies the new
        // gravity and margins. A detached banner only records the new position for its next
        // attach.
        bannerAdView?.let { adView ->
            (adView.parent as? FrameLayout)?.let { rootContent ->
                rootContent.removeView(adView)
                attachBanner(rootContent, adView)
            }
        }
    }

    /**
     * Sets `bannerWanted` even when the banner is not loaded yet, so the load in progress attaches
     * it when it runs.
     */
    fun showBanner() {
        if (!isEnabled()) {
            emitAdError("adFailedToLoad", "AdMob is disabled in Project Settings (Step 8: Ads). Please enable AdMob to display ads.", "banner")
            return
        }
        runOnUiThread {
            bannerWanted = true
            attachVisibleBanner()
        }
    }
    fun showPrivacyOptions() {
        mainHandler.post {
            val manager = consent
            if (manager != null) {
                manager.showPrivacyOptions()
            } else {
                emit("privacyOptionsResult", consentStatusJson())
            }
        }
    }

    /**
     * The fallback is used when no `ConsentManager` exists, which happens only when ads were
     * disabled at construction.
     */
    fun consentStatusJson(): JSONObject = consent?.json() ?: JSONObject().apply {
        put("success", false)
        put("error", "ads_disabled")
        put("canRequestAds", false)
        put("consentStatus", "UNKNOWN")
        put("privacyOptionsRequired", false)
        put("privacyOptionsStatus", "UNKNOWN")
        put("inProgress", false)
        put("debugEnabled", false)
    }

    fun isPrivacyOptionsRequired(): Boolean = consent?.snapshot?.privacyOptionsRequired == true

    /**
     * Reads the last consent snapshot; `destroyed` forces false.
     */
    fun canRequestAds(): Boolean = consent?.snapshot?.canRequestAds == true && !destroyed

    fun resetConsent() {
        mainHandler.post {
            val manager = consent
            if (manager != null) {
                manager.resetConsent()
            } else {
                emit("consentResetResult", consentStatusJson())
            }
        }
    }

    private fun emitAdError(eventType: String, message: String, adType: String) {
        emit(eventType, adEventJson(adType, "").put("message", message))
    }

    /**
     * The epoch is captured when the ad loads, so dismiss and failure callbacks from an ad loaded
     * before `destroy` or before consent was withdrawn are ignored.
     */
    private fun fullScreenCallback(type: String, adUnitId: String, ad: Any): FullScreenContentCallback {
        val showEpoch = adEpoch
        return object : FullScreenContentCallback() {
            override fun onAdDismissedFullScreenContent() {
                if (destroyed || activity.isFinishing || activity.isDestroyed || adEpoch != showEpoch) return
                emit("adDismissed", adEventJson(type, adUnitId))
                if (type == "interstitial") {
                    // The field is cleared only if it still holds this ad, so a newer ad that was
                    // already stored is kept.
                    if (interstitialAd === ad) interstitialAd = null
                    val nextId = getInterstitialId()
                    // A replacement interstitial is loaded only if some auto-show or auto-load
                    // setting is on.
                    if (interstitialAd == null && nextId != null &&
                        (config.admobAutoLoadInterstitial || config.admobInterstitialIntervalSeconds > 0 || config.admobInterstitialPageCount > 0)
                    ) {
                        loadInterstitial(nextId)
                    }
                }
                if (type == "rewarded") {
                    if (rewardedAd === ad) rewardedAd = null
                    val nextId = getRewardedId()
                    if (rewardedAd == null && nextId != null &&
                        (config.admobAutoLoadRewarded || config.admobRewardedEnabled)
                    ) {
                        loadRewarded(nextId)
                    }
                }
            }

            /**
             * After a show failure, the ad is discarded and a new one of that type is loaded
             * whenever its unit id is configured.
             */
            override fun onAdFailedToShowFullScreenContent(error: AdError) {
                if (destroyed || activity.isFinishing || activity.isDestroyed || adEpoch != showEpoch) return
                emit(
                    "adFailedToShow",
                    adEventJson(type, adUnitId)
                        .put("code", error.code)
                        .put("message", error.message),
                )
                if (type == "interstitial") {
                    if (interstitialAd === ad) interstitialAd = null
                    if (interstitialAd == null) getInterstitialId()?.let { loadInterstitial(it) }
                }
                if (type == "rewarded") {
                    if (rewardedAd === ad) rewardedAd = null
                    if (rewardedAd == null) getRewardedId()?.let { loadRewarded(it) }
                }
            }

            /**
             * Reports that the ad has been shown; no epoch or activity checks are applied here.
             */
            override fun onAdShowedFullScreenContent() {
                emit("adShowedFullScreenContent", adEventJson(type, adUnitId))
            }
        }
    }
}
