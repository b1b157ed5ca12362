package com.evdabex.config

import android.app.Dialog
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.ViewOutlineProvider
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.swiperefreshlayout.widget.CircularProgressDrawable

class WebViewActivity : ComponentActivity() {

    internal companion object {
        private const val TAG = "WebViewActivity"
    }

    private lateinit var previewView: PreviewView
    private lateinit var splashView: ImageView
    internal lateinit var displayConfig: DisplayConfig

    internal lateinit var androidApi: AndroidAPI

    internal var lastPageLoadFailed: Boolean = false
    internal var noInternetDialog: Dialog? = null

    // Splash
    internal var splashDismissRunnable: Runnable? = null
    internal var splashStartTime: Long = 0L
    internal val splashHandler = Handler(Looper.getMainLooper())

    // -----------------------------
    // Splash
    // -----------------------------
    private fun setupSplash() {
        // With no splash configured, both views are hidden and no dismiss is scheduled.
        if (!displayConfig.hasSplash) {
            findViewById<View>(R.id.splash_container)?.visibility = View.GONE
            splashView.visibility = View.GONE
            return
        }

        splashStartTime = System.currentTimeMillis()

        val minTotalMs = 10_000L               // minimum total splash duration
        // splashDuration is clamped to 1..15 seconds before converting to ms, so 0 becomes 1000 ms
        // and 20 becomes 15000 ms.
        val userDelayMs = displayConfig.splashDuration.coerceIn(1, 15) * 1000L

        val splashContainer = findViewById<View>(R.id.splash_container)
        val splashIconView = findViewById<ImageView>(R.id.splash_icon_view)
        val splashSpacingView = findViewById<View>(R.id.splash_spacing_view)
        val splashLoaderCircle = findViewById<ImageView>(R.id.splash_loader_circle)
        val splashLoaderBar = findViewById<ProgressBar>(R.id.splash_loader_bar)

        // Without the custom splash views, only the plain image is shown. It is hidden after
        // userDelayMs, with no minimum total.
        if (splashContainer == null || splashIconView == null) {
            // Fall back to the full-screen splash view (no custom UI available)
            try {
                splashView.setImageDrawable(null)
                val ins = assets.open("www/splash.png")
                val d = Drawable.createFromStream(ins, null)
                splashView.setImageDrawable(d)
                splashView.visibility = View.VISIBLE
                // Cancel any earlier dismiss before scheduling a new one, so only one hideSplash
                // is pending.
                splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
                splashDismissRunnable = Runnable {
                    hideSplash()
                }
                splashHandler.postDelayed(splashDismissRunnable!!, userDelayMs)
            } catch (_: Exception) {
                splashView.visibility = View.GONE
            }
            return
        }

        try {
            // Background color
            val bg = try {
                Color.parseColor(displayConfig.splashBgColor)
            } catch (_: Exception) {
                Color.parseColor("#0F1318")
            }

            splashContainer.setBackgroundColor(bg)

            // Loader color, falling back to the primary color.
            val loaderColor = try {
                Color.parseColor(displayConfig.splashLoaderColor)
            } catch (_: Exception) {
                try {
                    Color.parseColor(displayConfig.primaryColor)
                } catch (_: Exception) {
                    Color.parseColor("#00E5CC")
                }
            }

            // Sizes in dp converted to px
            val density = resources.displayMetrics.density
            val iconSizePx = (displayConfig.splashIconSize * density).toInt()
            // The radius is kept as a float because the outline provider takes a float radius.
            val iconRadiusPx = displayConfig.splashIconRadius * density
            val spacingPx = (displayConfig.splashSpacing * density).toInt()
            val loaderCirclePx = (displayConfig.splashLoaderSize * density).toInt()
            // Loader thickness is clamped to 2..24 dp before the dp-to-px conversion.
            val loaderBarPx = (displayConfig.splashLoaderThickness.coerceIn(2, 24) * density).toInt()

            if (displayConfig.splashFullScreen) {
                // Full-screen splash: hide icon/spacing and fill the screen with splash.png.
                splashIconView.visibility = View.GONE
                splashSpacingView?.visibility = View.GONE

                try {
                    assets.open("www/splash.png").use { input ->
                        splashView.setImageDrawable(Drawable.createFromStream(input, null))
                        splashView.scaleType = ImageView.ScaleType.CENTER_CROP
                        splashView.visibility = View.VISIBLE
                    }
                } catch (_: Exception) {
                    splashView.visibility = View.GONE
                }

                if (displayConfig.splashHideLoader) {
                    (splashLoaderCircle?.drawable as? CircularProgressDrawable)?.stop()
                    splashLoaderCircle?.visibility = View.GONE
                    splashLoaderBar?.visibility = View.GONE
                    // Hide the loader container too
                    findViewById<View>(R.id.splash_content)?.visibility = View.GONE
                } else {
                    // The loader container may be hidden by a previous hideLoader setup, so it is
                    // made visible again here.
                    findViewById<View>(R.id.splash_content)?.visibility = View.VISIBLE
                    configureLoader(
                        context = this,
                        circle = splashLoaderCircle,
                        bar = splashLoaderBar,
                        circleSizePx = loaderCirclePx,
                        barThicknessPx = loaderBarPx,
                        color = loaderColor,
                        spacingView = splashSpacingView,
                    )
                }
            } else {
                splashView.visibility = View.GONE
                findViewById<View>(R.id.splash_content)?.visibility = View.VISIBLE

                // Icon size in dp -> px
                val iconParams = LinearLayout.LayoutParams(iconSizePx, iconSizePx)
                iconParams.gravity = Gravity.CENTER_HORIZONTAL
                splashIconView.layoutParams = iconParams
                // Corner radius applied via outline provider.
                splashIconView.outlineProvider = SplashOutlineProvider(iconRadiusPx)
                splashIconView.clipToOutline = true

                // Spacing
                splashSpacingView?.layoutParams =
                    LinearLayout.LayoutParams(1, spacingPx)

                // Configure loader style: circle spinner (default), horizontal bar or none.
                configureLoader(
                    context = this,
                    circle = splashLoaderCircle,
                    bar = splashLoaderBar,
                    circleSizePx = loaderCirclePx,
                    barThicknessPx = loaderBarPx,
                    color = loaderColor,
                    spacingView = splashSpacingView,
                )

                // Load splash.png into the icon view (assets/www/splash.png)
                try {
                    assets.open("www/splash.png").use { input ->
                        splashIconView.setImageDrawable(Drawable.createFromStream(input, null))
                        splashIconView.visibility = View.VISIBLE
                    }
                } catch (_: Exception) {
                    // Without an icon the spacer is also hidden, so no empty gap stays above the
                    // loader.
                    splashIconView.visibility = View.GONE
                    splashSpacingView?.visibility = View.GONE
                }
            }

            // Show container
            splashContainer.visibility = View.VISIBLE
            splashContainer.alpha = 1f

            // Decide dismiss timing
            splashDismissRunnable?.let { splashHandler.removeCallbacks(it) }
            splashDismissRunnable = Runnable {
                hideSplash()
            }

            // The custom splash stays up for at least 10 s: splashDuration 3 gives 3000 ms, raised
            // to 10000; splashDuration 15 gives 15000. The fallback path above skips this minimum
            // and uses userDelayMs alone.
            val totalDelay = maxOf(userDelayMs, minTotalMs)
            splashHandler.postDelayed(splashDismissRunnable!!, totalDelay)

        } catch (_: Exception) {
            // Always fallback safely
            splashContainer.visibility = View.GONE
            splashView.visibility = View.GONE
        }
    }

    internal fun showNoInternetDialog() {
        // This keeps a second dialog from stacking on a visible one and avoids showing a dialog on
        // a finishing or destroyed activity.
        if (noInternetDialog?.isShowing == true || isFinishing || isDestroyed) return
        noInternetDialog = IosDialogHelper.showNoInternet(this) {
            if (isNetworkConnected()) {
                noInternetDialog?.dismiss()
                noInternetDialog = null
                lastPageLoadFailed = false
                // "url" mode reloads the configured URL. Any other mode reloads the bundled
                // index.html through the appassets.androidplatform.net asset host.
                val next = if (displayConfig.mode == "url") {
                    displayConfig.url
                } else {
                    "https://appassets.androidplatform.net/assets/www/index.html"
                }
                webView.loadUrl(next)
            } else {
                // While still offline the dialog stays open, and each retry only shows a toast.
                Toast.makeText(this, R.string.ios_dialog_no_internet_title, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // -----------------------------
    // Camera preview (CameraX)
    // -----------------------------
    private fun startCameraPreview() {
        previewView.visibility = View.VISIBLE

        val future = ProcessCameraProvider.getInstance(this)
        // The main executor runs this callback on the UI thread, where view changes and lifecycle
        // binding happen.
        future.addListener({
            try {
                val provider = future.get()
                val preview = Preview.Builder().build()
                preview.setSurfaceProvider(previewView.surfaceProvider)
                val selector = CameraSelector.DEFAULT_BACK_CAMERA
                // Unbind earlier use cases so the preview is the only one bound to this activity's
                // lifecycle.
                provider.unbindAll()
                provider.bindToLifecycle(this, selector, preview)
                androidApi.onCameraPreviewResult(true, true, null)
            } catch (e: Exception) {
                Log.e(TAG, "startCameraPreview failed", e)
                previewView.visibility = View.GONE
                androidApi.onCameraPreviewResult(
                    false,
                    false,
                    e.message ?: "preview_failed"
                )
            }
        }, ContextCompat.getMainExecutor(this))
    }
}

private fun configureLoader(
    context: WebViewActivity,
    circle: ImageView?,
    bar: ProgressBar?,
    circleSizePx: Int,
    barThicknessPx: Int,
    color: Int,
    spacingView: View?,
) {
    val style = context.displayConfig.splashLoaderStyle
    when (style) {
        "bar" -> {
            (circle?.drawable as? CircularProgressDrawable)?.stop()
            circle?.visibility = View.GONE
            bar?.visibility = View.VISIBLE
            bar?.layoutParams = LinearLayout.LayoutParams(
                (circleSizePx * 2.5f).toInt(),
                if (barThicknessPx < 2) 2 else barThicknessPx,
            ).apply { gravity = Gravity.CENTER_HORIZONTAL }
            bar?.indeterminateTintList = ColorStateList.valueOf(color)
        }
        "none" -> {
            (circle?.drawable as? CircularProgressDrawable)?.stop()
            circle?.visibility = View.GONE
            bar?.visibility = View.GONE
            spacingView?.visibility = View.GONE
        }
        else -> {
            circle?.visibility = View.VISIBLE
            bar?.visibility = View.GONE
            circle?.layoutParams = LinearLayout.LayoutParams(circleSizePx, circleSizePx).apply {
                gravity = Gravity.CENTER_HORIZONTAL
            }
            // circleSizePx must be at least 6 px. Below that the range is empty, coerceIn throws,
            // and the catch in setupSplash hides the whole splash.
            val strokeWidthPx = barThicknessPx.toFloat().coerceIn(2f, circleSizePx / 3f)
            // For a 48 px circle with a 6 px stroke the radius is 24 - 6 - 4 = 14 px. The radius
            // never goes below 4 px.
            val radius = maxOf(4f, circleSizePx / 2f - strokeWidthPx - 4f)
            val drawable = CircularProgressDrawable(context).apply {
                setStrokeWidth(strokeWidthPx)
                centerRadius = radius
                setColorSchemeColors(color)
                start()
            }
            circle?.setImageDrawable(drawable)
        }
    }
}

// Simple clipping provider so corner radius clips without touching image drawable internals.
private class SplashOutlineProvider(private val radiusPx: Float) :
    ViewOutlineProvider() {
    override fun getOutline(view: View, outline: android.graphics.Outline) {
        // The outline is built from the view's current size, so the rounding follows layout
        // changes.
        outline.setRoundRect(0, 0, view.width, view.height, radiusPx)
    }
}
