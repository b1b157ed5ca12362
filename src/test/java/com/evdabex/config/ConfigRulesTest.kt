/*
 * Checks how config JSON is read and applied on freshly started activities: defaults and clamped
 * values in displayConfig, the status and navigation bar scrims and icon brightness, how long the
 * splash stays, and how launch starts are counted. Each case starts its own activity through
 * startWithConfig, so cases share no config. Time is advanced by idling the main looper, which
 * also moves the clock the splash and loop checks read.
 */
package com.evdabex.config

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.View
import androidx.core.view.WindowCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystem

/** Rules the start, splash, bars and launch-loop jobs rest on: config defaults and clamps, bar colour/icons, splash timing, loop window. */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [APP_CLOCK_WEBVIEW, APP_CLOCK_LOOP])
class ConfigRulesTest {
    /**
     * A getter, so each use takes the main looper's shadow afresh.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    private fun scrim(a: WebViewActivity, id: Int) = a.findViewById<View>(id)

    /**
     * Scrims are painted with a ColorDrawable background; the cast fails if a scrim has any other
     * background.
     */
    private fun scrimColor(a: WebViewActivity, id: Int) = (scrim(a, id).background as ColorDrawable).color

    @Test
    fun configDefaultsAndClamps() {
        // every key optional; the reader's own primary colour default is #00E5CC
        assertEquals(WebViewActivity.DisplayConfig(primaryColor = "#00E5CC"), startWithConfig("{}").displayConfig)
        // Input that is not JSON gives the data class defaults unchanged.
        assertEquals(WebViewActivity.DisplayConfig(), startWithConfig("not json").displayConfig)

        // Out-of-range values are clamped or reset: statusBarAlpha 150 becomes 100, navBarAlpha
        // -20 becomes 0, a child-directed value of 2 becomes -1, and rating R becomes empty.
        // Under-age 1 is kept, and umpDebugEnabled is dropped because admobUseTestAds is absent.
        val c = startWithConfig("""{"statusBarAlpha":150,"navBarAlpha":-20,"admobChildDirectedTreatment":2,
            "admobUnderAgeOfConsent":1,"admobMaxAdContentRating":"R","umpDebugEnabled":true}""").displayConfig
        assertEquals(100, c.statusBarAlpha)
        assertEquals(0, c.navBarAlpha)
        assertEquals(-1, c.admobChildDirectedTreatment)
        assertEquals(1, c.admobUnderAgeOfConsent)
        assertEquals("", c.admobMaxAdContentRating)
        assertFalse(c.umpDebugEnabled) // debug geography only with test ads

        // -5 also becomes -1, MA is kept, and with admobUseTestAds true the debug flag survives.
        val d = startWithConfig("""{"admobChildDirectedTreatment":-5,"admobMaxAdContentRating":"MA","admobUseTestAds":true,
            "umpDebugEnabled":true}""").displayConfig
        assertEquals(-1, d.admobChildDirectedTreatment)
        assertEquals("MA", d.admobMaxAdContentRating)
        assertTrue(d.umpDebugEnabled)
    }

    @Test
    fun barColourAndIconChoice() {
        // no status colour + toolbar shown: primary colour (light → dark icons); bare hex parses; "light" wins over white
        val a = startWithConfig("""{"showActionBar":true,"primaryColor":"#FFEB3B","navBarColor":"FFFFFF","navBarIcons":" Light "}""")
        applyBarInsets(a, 50, 30)
        assertEquals(Color.parseColor("#FFEB3B"), scrimColor(a, R.id.status_bar_scrim))
        assertEquals(Color.WHITE, scrimColor(a, R.id.nav_bar_scrim))
        val bars = WindowCompat.getInsetsController(a.window, a.window.decorView)
        // An isAppearanceLight flag set to true means dark icons. The yellow status bar gets dark
        // icons, while navBarIcons " Light " is matched despite its spaces and case and gives
        // light icons on the white bar.
        assertTrue(bars.isAppearanceLightStatusBars)
        assertFalse(bars.isAppearanceLightNavigationBars)

        // bad colour without toolbar: black (light icons); a zero-alpha bar has no scrim and its icons follow the mode
        val b = startWithConfig("""{"colorMode":"light","primaryColor":"#FFEB3B","statusBarColor":"bad","navBarColor":"#000000",
            "navBarAlpha":0}""")
        applyBarInsets(b, 50, 30)
        assertEquals(View.VISIBLE, scrim(b, R.id.status_bar_scrim).visibility)
        assertEquals(Color.BLACK, scrimColor(b, R.id.status_bar_scrim))
        assertEquals(View.GONE, scrim(b, R.id.nav_bar_scrim).visibility)
        val bBars = WindowCompat.getInsetsController(b.window, b.window.decorView)
        assertFalse(bBars.isAppearanceLightStatusBars)
        // In light colorMode the hidden navigation bar gets dark icons even though navBarColor is
        // black.
        assertTrue(bBars.isAppearanceLightNavigationBars)
    }

    /**
     * True when the splash is visible 300 ms before visibleUntilMs and gone 300 ms after it, which
     * pins the hide time to within 300 ms either side. With pageFinished set, it first reports
     * onPageFinished for the last loaded URL.
     */
    private fun splashVisibleAt(json: String, pageFinished: Boolean, visibleUntilMs: Long): Boolean {
        val a = startWithConfig(json)
        if (pageFinished) {
            val web = a.getWebView()
            shadowOf(web).webViewClient.onPageFinished(web, shadowOf(web).lastLoadedUrl)
        }
        val splash = a.findViewById<View>(R.id.splash_container)
        looper.idleFor(Duration.ofMillis(visibleUntilMs - 300))
        val before = splash.visibility == View.VISIBLE
        looper.idleFor(Duration.ofMillis(600))
        return before && splash.visibility == View.GONE
    }

    @Test
    fun splashTimingClampsDurationAndKeepsMinimumTotal() {
        // With fade-out off and no loader, the splash switches straight to GONE, so only its
        // timing is measured.
        val base = """"hasSplash":true,"splashFadeOut":false,"splashLoaderStyle":"none""""
        assertTrue("0 s → 1 s", splashVisibleAt("{$base,\"splashDuration\":0}", true, 1_000))
        assertTrue("20 s → 15 s", splashVisibleAt("{$base,\"splashDuration\":20}", true, 15_000))
        assertTrue("no page finish: 10 s minimum", splashVisibleAt("{$base,\"splashDuration\":3}", false, 10_000))
    }

    @Test
    fun loopCountsOnlyStartsInsideTheWindow() {
        val app = RuntimeEnvironment.getApplication()
        val now = ShadowSystem.currentTimeMillis()
        // Twenty stale stamps: ten just over 120 s old and ten up to 600 s ahead. If any of them
        // counted, detection would come before the sixth start.
        val stale = (1..10).map { now - 120_000L - it } + (1..10).map { now + 600_000L + it }
        app.getSharedPreferences("launch_loop", Context.MODE_PRIVATE).edit()
            .putString("start_times", stale.joinToString(",")).commit()
        // Starts one to five return false, and the sixth, made at the same instant, returns true.
        repeat(5) { assertFalse("start ${it + 1}", Loop.checkForDetection(app)) }
        assertTrue(Loop.checkForDetection(app))
        // Moves the clock 61 s on, after which a further start is not flagged.
        looper.idleFor(Duration.ofSeconds(61))
        assertFalse(Loop.checkForDetection(app))
    }
}
