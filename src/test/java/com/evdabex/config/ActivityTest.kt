/*
 * Starts WebViewActivity under Robolectric with a JSON config and checks what the activity does
 * with it: the toolbar and watermark, the splash and its fade, the back-press chain, colour mode
 * and the system-bar scrims, orientation locks from the page bridge, and the launch-loop alert.
 * Every activity comes from startWithConfig, which sets the config before setup and then idles the
 * main looper, so posted work has already run when the asserts read the views. A page load is
 * played by calling the WebView client's callbacks by hand, and timed behaviour is moved forward
 * with the looper's idleFor.
 */
package com.evdabex.config

import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.graphics.Insets
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog

/**
 * Start, splash, back chain, colour mode and bars, orientation bridge, launch-loop protection. The activity and Loop
 * are instrumented so that their System.currentTimeMillis() is Robolectric's clock.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = [APP_CLOCK_WEBVIEW, APP_CLOCK_LOOP])
class ActivityTest {
    /**
     * A getter, so each use fetches the main looper's shadow afresh instead of keeping one
     * captured when the test object was built.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())

    /**
     * Plays a page load in the order a real WebView reports it, started and then finished, on the
     * URL the activity last loaded.
     */
    private fun finishPage(a: WebViewActivity) {
        val web = a.getWebView()
        val url = shadowOf(web).lastLoadedUrl
        shadowOf(web).webViewClient.onPageStarted(web, url, null)
        shadowOf(web).webViewClient.onPageFinished(web, url)
    }

    @Test
    fun startAppliesConfigAndLoadsStartPage() {
        // Local mode with every visual option on: the start page must be the bundled index.html on
        // the appassets host, and "landscape" maps to the fixed SCREEN_ORIENTATION_LANDSCAPE.
        val a = startWithConfig("""{"mode":"local","showActionBar":true,"primaryColor":"#FF0000","showWatermark":true,
            "keepScreenOn":true,"orientation":"landscape"}""")
        val toolbar = a.findViewById<View>(R.id.toolbar)
        assertEquals(View.VISIBLE, toolbar.visibility)
        assertEquals(Color.RED, (toolbar.background as ColorDrawable).color)
        val title = a.findViewById<TextView>(R.id.toolbar_title)
        assertEquals(a.getString(R.string.app_name), title.text.toString())
        assertEquals(Color.WHITE, title.currentTextColor)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.watermark_view).visibility)
        // Masks out the keep-screen-on bit from the window flags, so any other flags set on the
        // window do not affect the check.
        assertTrue(a.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, a.requestedOrientation)
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", shadowOf(a.getWebView()).lastLoadedUrl)

        // URL mode with no bar options: the toolbar and watermark default to GONE, keep-screen-on
        // stays off, and "auto" maps to SCREEN_ORIENTATION_SENSOR.
        val u = startWithConfig("""{"mode":"url","url":"https://example.com/app","orientation":"auto"}""")
        assertEquals(View.GONE, u.findViewById<View>(R.id.toolbar).visibility)
        assertEquals(View.GONE, u.findViewById<View>(R.id.watermark_view).visibility)
        assertEquals(0, u.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, u.requestedOrientation)
        assertEquals("https://example.com/app", shadowOf(u.getWebView()).lastLoadedUrl)
    }

    @Test
    fun splashShownThenFadedAfterPageFinishedAndDuration() {
        // Timing example: splashDuration is 2 s and the fade 1000 ms. Counted from the page
        // finish, 1700 ms is still inside the 2000 ms, so the splash stays fully opaque. A further
        // 1600 ms brings the total to 3300 ms, past 2000 + 1000, so the splash must be gone with
        // alpha at 0.
        val a = startWithConfig("""{"hasSplash":true,"splashDuration":2,"splashLoaderStyle":"bar","splashBgColor":"#112233",
            "splashFadeOut":true,"splashFadeDuration":1000}""")
        val splash = a.findViewById<View>(R.id.splash_container)
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(Color.parseColor("#112233"), (splash.background as ColorDrawable).color)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.splash_icon_view).visibility)
        val bar = a.findViewById<ProgressBar>(R.id.splash_loader_bar)
        assertEquals(View.VISIBLE, bar.visibility)
        assertTrue(bar.isIndeterminate) // the loader moves though nothing sets its progress
        // With the "bar" loader style only the bar shows; the circle loader stays GONE.
        assertEquals(View.GONE, a.findViewById<View>(R.id.splash_loader_circle).visibility)
        finishPage(a)
        looper.idleFor(Duration.ofMillis(1700))
        assertEquals(View.VISIBLE, splash.visibility)
        assertEquals(1f, splash.alpha, 0.001f)
        looper.idleFor(Duration.ofMillis(1600))
        assertEquals(View.GONE, splash.visibility)
        assertEquals(0f, splash.alpha, 0.001f) // faded out, not just hidden
    }

    @Test
    fun backClosesVideoPreviewPopupThenHistoryThenAsksToExit() {
        val a = startWithConfig("""{"exitConfirmationDialog":true}""")
        // Each back press is followed by an idle, so dialogs and closes that the handler posts
        // have run before the next assert.
        val back = { a.onBackPressedDispatcher.onBackPressed(); looper.idle() }
        val web = a.getWebView()

        var videoHidden = false
        // A fullscreen video from the page is closed first: back must call the page's hide
        // callback, drop the custom view and show the main content again.
        shadowOf(web).webChromeClient.onShowCustomView(View(a), WebChromeClient.CustomViewCallback { videoHidden = true })
        back()
        assertTrue(videoHidden)
        assertNull(a.customVideoView)
        assertEquals(View.VISIBLE, a.findViewById<View>(R.id.main_content_container).visibility)

        // The camera permission is granted up front so the preview can start without a permission
        // dialog.
        shadowOf(a.application).grantPermissions(android.Manifest.permission.CAMERA)
        a.startCameraPreview()
        val preview = a.findViewById<View>(R.id.preview_view)
        assertEquals(View.VISIBLE, preview.visibility)
        back()
        assertEquals(View.GONE, preview.visibility)

        // The WebView's transport message stands for a window-creation request; once the popup is
        // attached, back closes it before any history step.
        val transport = web.WebViewTransport()
        assertTrue(a.attachPopupWindow(true, Message.obtain(Handler(Looper.getMainLooper())).apply { obj = transport }))
        assertNotNull(a.popupWebView)
        back()
        assertNull(a.popupWebView)

        // With history available, back calls goBack exactly once and does not finish the activity.
        shadowOf(web).setCanGoBack(true)
        back()
        assertEquals(1, shadowOf(web).goBackInvocations)
        assertFalse(a.isFinishing)

        // Without history and with exitConfirmationDialog on, back only shows the exit dialog; the
        // activity finishes only after its confirm button is clicked.
        shadowOf(web).setCanGoBack(false)
        back()
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals(a.getString(R.string.ios_dialog_exit_title), dialog.findViewById<TextView>(R.id.ios_dialog_title).text.toString())
        assertFalse(a.isFinishing)
        dialog.findViewById<View>(R.id.ios_button_confirm).performClick()
        assertTrue(a.isFinishing)
    }

    @Test
    fun backFinishesWithoutHistoryOrDialogWhenConfigTurnsThemOff() {
        // With both options off, back skips goBack even though history exists, shows no dialog and
        // finishes at once.
        val a = startWithConfig("""{"backHistoryNavigation":false,"exitConfirmationDialog":false}""")
        shadowOf(a.getWebView()).setCanGoBack(true)
        a.onBackPressedDispatcher.onBackPressed()
        assertEquals(0, shadowOf(a.getWebView()).goBackInvocations)
        assertNull(ShadowDialog.getLatestDialog())
        assertTrue(a.isFinishing)
    }

    @Test
    fun colourModeThemeWebBackgroundAndBarsFollowConfig() {
        // statusBarAlpha is read as a percentage: 60 becomes an alpha of 0.6. The scrim heights
        // follow the inset values 60 and 40 passed below.
        val a = startWithConfig("""{"colorMode":"dark","statusBarColor":"#FFFFFF","statusBarAlpha":60,"navBarColor":"#101010",
            "navBarIcons":"dark"}""")
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        assertEquals(Color.BLACK, shadowOf(a.getWebView()).backgroundColor)
        applyBarInsets(a, 60, 40)
        val status = a.findViewById<View>(R.id.status_bar_scrim)
        assertEquals(View.VISIBLE, status.visibility)
        assertEquals(60, status.layoutParams.height)
        assertEquals(0.6f, status.alpha, 0.001f)
        assertEquals(Color.WHITE, (status.background as ColorDrawable).color)
        val nav = a.findViewById<View>(R.id.nav_bar_scrim)
        assertEquals(40, nav.layoutParams.height)
        assertEquals(Color.parseColor("#101010"), (nav.background as ColorDrawable).color)
        val bars = WindowCompat.getInsetsController(a.window, a.window.decorView)
        // A light status-bar appearance means dark icons, which fits the white bar colour.
        assertTrue(bars.isAppearanceLightStatusBars) // white bar: dark icons
        assertTrue(bars.isAppearanceLightNavigationBars) // "dark" wins over the dark colour

        // auto follows the system on a configuration change; "#000000" counts as no web colour
        val auto = startWithConfig("""{"colorMode":"auto"}""")
        // Robolectric's default configuration is not night, so "auto" starts with a white web
        // background.
        assertEquals(Color.WHITE, shadowOf(auto.getWebView()).backgroundColor)
        // The night bits are cleared before UI_MODE_NIGHT_YES is set, so the other uiMode bits are
        // kept.
        val night = Configuration(auto.resources.configuration).apply {
            uiMode = (uiMode and Configuration.UI_MODE_NIGHT_MASK.inv()) or Configuration.UI_MODE_NIGHT_YES
        }
        auto.onConfigurationChanged(night)
        assertEquals(Color.BLACK, shadowOf(auto.getWebView()).backgroundColor)

        // light stays light; an own web colour wins
        val light = startWithConfig("""{"colorMode":"light","webBackgroundColor":"#123456"}""")
        assertEquals(Configuration.UI_MODE_NIGHT_NO, light.resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK)
        // The same night configuration leaves "light" alone, and the page's own background colour
        // is kept.
        light.onConfigurationChanged(night)
        assertEquals(Color.parseColor("#123456"), shadowOf(light.getWebView()).backgroundColor)
    }

    @Test
    fun pageLocksAndUnlocksOrientationThroughBridge() {
        val a = startWithConfig("""{"orientation":"portrait"}""")
        // The bridge the page sees under the name HtmlToApkWebCompat.
        val bridge = shadowOf(a.getWebView()).getJavascriptInterface("HtmlToApkWebCompat") as WebViewActivity.WebCompatBridge
        // Calls the bridge from a separate thread, as page calls arrive, then idles the main
        // looper so work the call posted takes effect. It returns what the bridge method returned.
        fun fromPage(call: () -> Any?): Any? {
            var result: Any? = null
            Thread { result = call() }.apply { start(); join() }
            looper.idle()
            return result
        }
        // A page lock to "landscape" maps to SENSOR_LANDSCAPE and returns an empty result. An
        // unknown value returns "invalid_orientation" and keeps the current lock. Unlocking
        // restores the portrait value from the config.
        assertEquals("", fromPage { bridge.lockOrientation("landscape") })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        assertEquals("invalid_orientation", fromPage { bridge.lockOrientation("sideways") })
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.requestedOrientation)
        fromPage { bridge.unlockOrientation() }
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, a.requestedOrientation)
    }

    @Test
    fun startTooOftenShowsLaunchLoopAlert() {
        val app = RuntimeEnvironment.getApplication()
        // Five earlier detections pass without tripping, so the start made by the activity below
        // is the one that trips the launch-loop check.
        repeat(5) { assertFalse(Loop.checkForDetection(app)) }
        val a = startWithConfig("{}")
        var waited = 0
        // The alert may show only after more than one idle; this polls every 50 ms of real time,
        // up to 100 tries.
        while (ShadowAlertDialog.getLatestAlertDialog() == null && waited++ < 100) {
            Thread.sleep(50)
            looper.idle()
        }
        val alert = ShadowAlertDialog.getLatestAlertDialog()
        assertNotNull(alert)
        assertTrue(alert.isShowing)
        // The alert's title is the app's label.
        assertEquals(a.applicationInfo.loadLabel(a.packageManager).toString(), shadowOf(alert).title.toString())
    }
}

const val APP_CLOCK_WEBVIEW = "com.evdabex.config.WebViewActivity"
const val APP_CLOCK_LOOP = "com.evdabex.config.Loop"

/** Starts the launcher with [json] as www/config.json. */
fun startWithConfig(json: String): WebViewActivity {
    // The config has to be in place before buildActivity, because setup runs onCreate.
    TestApp.useConfig(json)
    // setup takes the activity to resumed and visible; the idle then runs whatever the start
    // posted.
    return Robolectric.buildActivity(WebViewActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
}

/** Hands the root layout system-bar insets, as the window does. */
fun applyBarInsets(a: WebViewActivity, top: Int, bottom: Int) = ViewCompat.dispatchApplyWindowInsets(
    a.findViewById(R.id.root_layout),
    WindowInsetsCompat.Builder().setInsets(WindowInsetsCompat.Type.systemBars(), Insets.of(0, top, 0, bottom)).build()
)

