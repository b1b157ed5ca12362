/*
 * After startup work has run, passes the loaded URL through the web client's
 * shouldInterceptRequest to show whether the app answers the request itself. It then waits up to
 * 30 s of looper time for the splash to go, prints which views are showing, and saves the drawn
 * window as a PNG.
 */
package com.evdabex.config

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/**
 * Starts the app in its host, Robolectric: `mvn -B test -Dtest=StartApp`. Robolectric's WebView loads nothing, so
 * this does the engine's part: it asks the app's web client for the URL the activity loaded and reports the page
 * started and finished to it. Not part of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartApp {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val looper = shadowOf(Looper.getMainLooper())
        // Idles before reading lastLoadedUrl, so a load posted during startup has already
        // happened.
        looper.idle()
        val webView = activity.getWebView()
        val url = shadowOf(webView).lastLoadedUrl
        val client = shadowOf(webView).webViewClient
        println("URL loaded: $url")
        if (url != null) {
            val response = client.shouldInterceptRequest(webView, PageRequest(url))
            if (response == null) {
                println("Response: none (the engine fetches the URL itself)")
            } else {
                val firstLine = response.data?.bufferedReader()?.use { it.readLine() }
                val status = response.statusCode.takeIf { it != 0 } ?: "200 (the engine's default)"
                println("Response: status $status, ${response.mimeType}, first line: $firstLine")
            }
            // Reports start and then finish, in the engine's order, so code waiting for the
            // finished page runs.
            client.onPageStarted(webView, url, null)
            client.onPageFinished(webView, url)
        }
        val splash = activity.findViewById<View>(R.id.splash_container)
        var waited = 0
        // Advances looper time one second per pass and stops after 30 passes, so a splash that
        // never hides does not hang the run.
        while (splash.visibility == View.VISIBLE && waited < 30) {
            looper.idleFor(Duration.ofSeconds(1))
            waited++
        }
        val toolbar = activity.findViewById<View>(R.id.toolbar)
        if (toolbar.visibility == View.VISIBLE) {
            println("Toolbar title: ${activity.findViewById<android.widget.TextView>(R.id.toolbar_title).text}")
        }
        println("Splash visible: ${splash.visibility == View.VISIBLE} (after ${waited}s)")
        println("Toolbar visible: ${toolbar.visibility == View.VISIBLE}")
        println("Watermark visible: ${activity.findViewById<View>(R.id.watermark_view).visibility == View.VISIBLE}")
        println("Dialog showing: ${ShadowDialog.getLatestDialog()?.isShowing == true}")
        val root = activity.window.decorView
        // coerceAtLeast(1) is needed because createBitmap rejects a zero width or height, which a
        // view that was never laid out would have.
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        // The path is relative to the working directory, the project root when run through mvn.
        val file = File("target/start.png")
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Screenshot: ${file.absolutePath}")
    }
}
