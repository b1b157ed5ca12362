/*
 * Drives ads and consent through the AndroidAPI bridge and reads the outcome from the window
 * events the activity sends to the page as JavaScript. The Scripts shadow records every evaluated
 * script in one shared list, cleared before each test, and events and types parse that list into
 * JSON details. Most tests step the activity lifecycle through its controller, since the consent
 * form and ad shows depend on the activity being resumed. The last test drives ConsentFlow
 * directly with a backend whose callbacks it fires by hand.
 */
package com.evdabex.config

import android.os.Looper
import android.view.Gravity
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import com.google.android.gms.ads.AdView
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowWebView

/** Ads through AdMobBridge and consent, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [AdsTest.Scripts::class])
class AdsTest {
    /** Keeps every script evaluated on a WebView (the stock shadow keeps only the last one). */
    @Implements(WebView::class)
    class Scripts : ShadowWebView() {
        /**
         * Records the script and then calls the stock shadow, so lastEvaluatedJavascript and
         * callbacks keep working.
         */
        @Implementation
        override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
            all += script
            super.evaluateJavascript(script, callback)
        }

        companion object {
            /**
             * Shared by every shadowed WebView; it keeps growing across tests until clear runs.
             */
            val all = mutableListOf<String>()
        }
    }

    /**
     * Anchored to the whole script so that other scripts are skipped. Group 1 is the event name
     * and group 2 the detail, and DOT_MATCHES_ALL lets a detail span several lines. For example,
     * window.dispatchEvent(new CustomEvent("adLoaded", { detail: {"type":"banner"} })); yields
     * adLoaded and {"type":"banner"}.
     */
    private val event = Regex("""^window\.dispatchEvent\(new CustomEvent\("(\w+)", \{ detail: (.*) \}\)\);$""", RegexOption.DOT_MATCHES_ALL)

    /** The details of the window events [name] the page received, in order. */
    private fun events(name: String) = Scripts.all.mapNotNull(event::find)
        .filter { it.groupValues[1] == name }.map { JSONObject(it.groupValues[2]) }

    /**
     * The "type" field of each matching event, in order, such as "banner" or "interstitial".
     */
    private fun types(name: String) = events(name).map { it.getString("type") }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Test ads with all three formats on; extra is pasted in before the closing brace, so it must
     * start with a comma.
     */
    private fun config(extra: String) = TestApp.useConfig(
        """{"mode":"local","admobEnabled":true,"admobUseTestAds":true,"admobBannerEnabled":true,
           "admobInterstitialEnabled":true,"admobRewardedEnabled":true$extra}""",
    )

    /**
     * The AndroidAPI object the activity registered on its WebView.
     */
    private fun api(activity: WebViewActivity) =
        shadowOf(activity.getWebView()).getJavascriptInterface("AndroidAPI") as AndroidAPI

    /**
     * The list lives in a companion object, so scripts from an earlier test would otherwise be
     * counted here.
     */
    @Before fun clear() = Scripts.all.clear()

    @Test
    fun adsWaitForConsentThenLoadShowAndReachThePage() {
        // EEA debug geography makes consent required, and a page count of 2 shows an interstitial
        // on every second finished page.
        config(""","umpDebugEnabled":true,"umpDebugGeography":"EEA","admobShowBannerOnStart":true,
            "admobBannerPosition":"top","admobInterstitialPageCount":2""")
        // Not resumed yet: the consent form waits, so a load the page asks for is deferred.
        val controller = Robolectric.buildActivity(WebViewActivity::class.java).create().start()
        idle()
        val activity = controller.get()
        val api = api(activity)
        // A load requested before consent is settled is only deferred and reported as an
        // adDeferred event.
        api.loadInterstitial("")
        idle()
        assertEquals("consent_or_sdk_pending", events("adDeferred").single().getString("error"))
        assertFalse(api.isInterstitialLoaded())

        // Resuming lets the consent form run; once ads may be requested, the SDK initialises and
        // all three formats load.
        controller.postCreate(null).resume().visible()
        idle()
        assertTrue(events("consentStatusChanged").last().getBoolean("canRequestAds"))
        assertTrue(events("admobInitialized").single().getBoolean("success"))
        assertEquals(setOf("banner", "interstitial", "rewarded"), types("adLoaded").toSet())
        assertTrue(api.isBannerLoaded() && api.isInterstitialLoaded() && api.isRewardedLoaded())

        // The banner sits at the configured position and the content makes room for it.
        val content = activity.findViewById<FrameLayout>(android.R.id.content)
        // The banner is added as a direct child of the content frame, so exactly one AdView must
        // be found there.
        val banner = (0 until content.childCount).map(content::getChildAt).filterIsInstance<AdView>().single()
        assertEquals(View.VISIBLE, banner.visibility)
        assertEquals(Gravity.TOP or Gravity.CENTER_HORIZONTAL, (banner.layoutParams as FrameLayout.LayoutParams).gravity)
        // The content is padded by at least 50 dp in pixels: at density 2.0 that is 100 px.
        assertTrue(activity.swipeRefreshLayout.paddingTop >= (50 * activity.resources.displayMetrics.density).toInt())

        // Asking to initialise again after the SDK is up still reports success through adResult.
        api.initializeAds()
        idle()
        assertTrue(events("adResult").single().getBoolean("initialized"))

        // A shown interstitial reports both shown and dismissed within the same idle.
        api.showInterstitial()
        idle()
        assertEquals(listOf("interstitial"), types("adShowedFullScreenContent"))
        assertEquals(listOf("interstitial"), types("adDismissed"))

        // The callback path is split at the dot into window["game"]["onReward"], which is called
        // with the amount and type only if it exists.
        api.showRewarded("game.onReward")
        idle()
        assertEquals("reward", events("rewardEarned").single().getString("type"))
        assertTrue("""window["game"]["onReward"] && window["game"]["onReward"](1, "reward")""" in Scripts.all)

        // Every second finished page shows an interstitial (the next one was preloaded).
        val webView = activity.getWebView()
        val client = shadowOf(webView).webViewClient
        // The first finished page only counts toward the total; the second one reaches the count
        // of 2 and shows the interstitial.
        client.onPageFinished(webView, "https://appassets.androidplatform.net/assets/www/index.html")
        idle()
        assertEquals(listOf("interstitial", "rewarded"), types("adShowedFullScreenContent"))
        client.onPageFinished(webView, "https://appassets.androidplatform.net/assets/www/index.html")
        idle()
        assertEquals(listOf("interstitial", "rewarded", "interstitial"), types("adShowedFullScreenContent"))
    }

    @Test
    fun consentRequiredInEeaThenObtainedWithPrivacyOptionsAndDebugReset() {
        config(""","umpDebugEnabled":true,"umpDebugGeography":"EEA"""")
        val controller = Robolectric.buildActivity(WebViewActivity::class.java).create().start()
        idle()
        val activity = controller.get()
        val api = api(activity)
        api.loadBanner("", "bottom") // makes the bridge read the consent state
        idle()
        // Before resume the flow is still running: REQUIRED, in progress, with privacy options
        // required.
        val required = events("consentStatusChanged").last()
        assertEquals("REQUIRED", required.getString("consentStatus"))
        assertTrue(required.getBoolean("inProgress") && required.getBoolean("privacyOptionsRequired"))

        // Resumed, the consent form is shown and consent is obtained.
        controller.postCreate(null).resume().visible()
        idle()
        val obtained = events("consentStatusChanged").last()
        assertEquals("OBTAINED", obtained.getString("consentStatus"))
        assertTrue(obtained.getBoolean("canRequestAds") && obtained.getBoolean("debugEnabled"))

        // The privacy-options button is shown and opens its form.
        val button = activity.findViewById<FrameLayout>(android.R.id.content).let { c ->
            (0 until c.childCount).map(c::getChildAt).single { it.contentDescription == "Privacy options" }
        }
        // isShown is true only if the button and all of its parents are visible.
        assertTrue(button.isShown && button.isEnabled)
        button.performClick()
        idle()
        assertTrue(events("privacyOptionsResult").single().getBoolean("success"))

        // Debug reset starts the flow again: consent is lost, then obtained through the form.
        Scripts.all.clear()
        // The debug reset clears consent, publishes UNKNOWN with no ad requests, then runs the
        // form again to OBTAINED.
        api.resetConsent()
        idle()
        assertTrue(events("consentResetResult").single().getBoolean("success"))
        // Pairs of status and canRequestAds, so the order of the two states is checked as well.
        val states = events("consentStatusChanged").map { it.getString("consentStatus") to it.getBoolean("canRequestAds") }
        assertEquals(listOf("UNKNOWN" to false, "OBTAINED" to true), states)
    }

    @Test
    fun adsOffWithoutAppIdAndShowsOnlyWhileResumed() {
        // A real-ads config with no app id disables ads: no consent flow, loads fail at once.
        TestApp.useConfig("""{"admobEnabled":true,"admobBannerEnabled":true,"admobBannerUnitId":"unit"}""")
        // Without an app id the consent flow never starts, and calls fail at once instead of being
        // deferred.
        val offActivity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val off = api(offActivity)
        off.loadBanner("", "top")
        off.showInterstitial()
        idle()
        assertTrue(events("consentStatusChanged").isEmpty())
        assertEquals("AdMob not configured", events("adFailedToLoad").single().getString("message"))
        assertEquals(listOf("interstitial"), types("adFailedToShow"))
        // getConsentStatus returns JSON that carries an error when ads are off.
        assertEquals("ads_disabled", JSONObject(off.getConsentStatus()).getString("error"))

        // Outside the EEA consent is not required; a paused activity shows nothing.
        Scripts.all.clear()
        // No extra keys: the default geography is outside the EEA.
        config("")
        val controller = Robolectric.buildActivity(WebViewActivity::class.java).setup()
        idle()
        assertEquals("NOT_REQUIRED", events("consentStatusChanged").last().getString("consentStatus"))
        // Paused after a full setup, the activity refuses to show a full-screen ad and gives the
        // reason.
        controller.pause()
        api(controller.get()).showInterstitial()
        idle()
        assertEquals("activity_not_resumed", events("adFailedToShow").single().getString("error"))
    }

    @Test
    fun interstitialFrequencyCapAndTimedInterstitial() {
        // Two interstitials must be at least 2 s apart; the same interval drives the timer that
        // shows the next one.
        config(""","admobInterstitialIntervalSeconds":2""")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        idle()
        val api = api(activity)
        // The second call comes inside the interval and is skipped as frequency_capped rather than
        // shown.
        api.showInterstitial()
        idle()
        api.showInterstitial()
        idle()
        assertEquals(listOf("interstitial"), types("adShowedFullScreenContent"))
        assertEquals("frequency_capped", events("adSkipped").single().getString("reason"))
        // Once the interval has passed (the cap reads the wall clock) the timer shows the next one.
        Thread.sleep(2100)
        // Moves the looper's clock forward so the timed show fires after the real sleep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertEquals(2, types("adShowedFullScreenContent").size)
    }

    /** A consent backend whose answers the test sets. */
    private class Backend : ConsentBackend {
        var status = "UNKNOWN"
        val updates = mutableListOf<Pair<() -> Unit, (String?) -> Unit>>()
        val forms = mutableListOf<(String?) -> Unit>()
        var resets = 0
        override fun privacyForm(done: (String?) -> Unit) = done(null)
        override fun requiredForm(done: (String?) -> Unit) { forms += done }
        override fun update(success: () -> Unit, failure: (String?) -> Unit) { updates += success to failure }
        override fun getCanRequestAds() = status == "OBTAINED" || status == "NOT_REQUIRED"
        override fun getConsentStatus() = status
        /**
         * Privacy options are UNKNOWN until a status is known, then REQUIRED.
         */
        override fun getPrivacyOptionsStatus() = if (status == "UNKNOWN") "UNKNOWN" else "REQUIRED"
        override fun reset() { resets++; status = "UNKNOWN" }
    }

    @Test
    fun consentFlowSnapshots() {
        val backend = Backend()
        val seen = mutableListOf<ConsentSnapshot>()
        val flow = ConsentFlow(backend) { seen += it }
        flow.start()
        flow.start() // ignored while running
        assertEquals(1, backend.updates.size)
        assertTrue(flow.snapshot.inProgress)
        // A reset is refused while the flow is still running.
        assertFalse(flow.reset())

        backend.status = "REQUIRED"
        // Firing the stored success callback lets the flow go on to the required form with status
        // REQUIRED.
        backend.updates.single().first()
        // The last flag stays true while the required form is still open.
        assertEquals(ConsentSnapshot(false, "REQUIRED", "REQUIRED", true), flow.refresh())
        backend.status = "OBTAINED"
        backend.forms.single()(null)
        assertEquals(ConsentSnapshot(true, "OBTAINED", "REQUIRED", false), flow.snapshot)
        // Three snapshots were published: the start, REQUIRED, then OBTAINED.
        assertEquals(3, seen.size)
        flow.refresh() // unchanged: nothing published
        assertEquals(3, seen.size)

        // Reset forgets consent and runs a new flow; a failed update ends it with the error.
        assertTrue(flow.reset())
        assertEquals(1, backend.resets)
        // Fails the update the reset started; the snapshot keeps the error text.
        backend.updates.last().second("consent_update_failed")
        assertEquals(ConsentSnapshot(false, "UNKNOWN", "UNKNOWN", false, "consent_update_failed"), flow.snapshot)
        // After destroy, start makes no new update and refresh ignores the backend's OBTAINED
        // status.
        flow.destroy()
        backend.status = "OBTAINED"
        flow.start()
        assertEquals(2, backend.updates.size)
        assertFalse(flow.refresh().canRequestAds)
    }
}
