/*
 * Connects the WebView's browser-chrome callbacks to the hosting activity, which owns the views,
 * launchers and pending callback fields used here. Permission prompts are either answered at once
 * from the current grants, or the WebView callback is parked on the activity while a runtime
 * permission request is launched, leaving the answer to that request's result. The file chooser
 * works the same way: it stores filePathCallback on the activity and launches a chooser.
 * Full-screen video places the video view over the hidden page and goes immersive, while hiding it
 * is handed back to the activity. Popup creation and progress display are also forwarded to the
 * activity.
 */
package com.evdabex.config

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.os.Parcelable
import android.provider.MediaStore
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.webkit.ConsoleMessage
import android.webkit.GeolocationPermissions
import android.webkit.MimeTypeMap
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout

import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

private const val TAG = "WebViewActivity"

/**
 * WebChromeClient for the main WebView: logs JavaScript console messages, handles geolocation
 * and camera/microphone permission prompts, full-screen video, popup (window.open) window
 * creation, progress reporting, and the file-chooser plumbing that launches the system
 * document picker.
 */
class WebViewChromeClient(
    private val activity: WebViewActivity,
    private val isUrlMode: Boolean,
    private val settings: WebViewActivity.WebViewSettings
) : WebChromeClient() {

    override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
        consoleMessage?.let {
            Log.d(TAG, "JS console [${it.messageLevel()}] ${it.sourceId()}:${it.lineNumber()} - ${it.message()}")
        }
        // Returning the superclass result leaves the default console handling in place instead of
        // marking the message as consumed.
        return super.onConsoleMessage(consoleMessage)
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        // Handle the request on the UI thread
        activity.runOnUiThread {
            handlePermissionRequest(request)
        }
    }

    override fun onGeolocationPermissionsShowPrompt(origin: String?, callback: GeolocationPermissions.Callback?) {
        // With no callback there is nothing to answer, so nothing is requested.
        if (callback == null) return
        val declaredPermission = activity.isLocationPermissionDeclared()
        // Denies outright only when the setting is off and no location permission is declared. If
        // either one holds, the checks below decide. The third argument false means WebView does
        // not remember the answer.
        if (!settings.geolocationEnabled && !declaredPermission) {
            callback.invoke(origin, false, false)
            return
        }
        // An existing grant is allowed without being retained, so WebView asks again next time and
        // any later revocation is respected.
        if (activity.hasLocationPermission()) {
            callback.invoke(origin, true, false)
            return
        }
        // Reached when the setting is on but the manifest declares no location permission, so no
        // runtime request can be made.
        if (!declaredPermission) {
            callback.invoke(origin, false, false)
            return
        }

        // A still pending geolocation prompt is denied before the new one takes its place.
        activity.pendingGeolocationCallback?.invoke(activity.pendingGeolocationOrigin, false, false)
        activity.pendingGeolocationOrigin = origin
        activity.pendingGeolocationCallback = callback
        try {
            // Requests every declared location permission together.
            activity.geolocationPermissionLauncher.launch(activity.declaredLocationPermissions().toTypedArray())
        } catch (e: Exception) {
            Log.e(TAG, "Geolocation permission request failed", e)
            // Clears the pending fields before denying, so they no longer point at a callback that
            // has already been answered.
            activity.pendingGeolocationCallback = null
            activity.pendingGeolocationOrigin = null
            callback.invoke(origin, false, false)
        }
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)
        // The bar is used only in URL mode with the loading indicator enabled. For example, 40
        // shows the bar at 40, and 100 hides it.
        if (!isUrlMode || !activity.displayConfig.loadingIndicator) return
        if (newProgress < 100) {
            activity.progressBar.visibility = View.VISIBLE
            activity.progressBar.progress = newProgress
        } else {
            activity.progressBar.visibility = View.GONE
        }
    }

    // Full-screen video support (shows/hides a custom full-screen view for video playback).
    override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
        // Only one full-screen view is allowed at a time. A second request is dismissed at once
        // through its own callback.
        if (activity.customVideoView != null) {
            callback?.onCustomViewHidden()
            return
        }
        // Kept on the activity so that hideCustomView can later remove the view and notify
        // WebView.
        activity.customVideoView = view
        activity.customViewCallback = callback

        val rootLayout = activity.findViewById<FrameLayout>(R.id.root_layout)
        val contentContainer = activity.findViewById<View>(R.id.main_content_container)

        // INVISIBLE rather than GONE keeps the page's layout size while the video covers it.
        contentContainer.visibility = View.INVISIBLE
        view?.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )
        // Added last to the root layout, so it draws above the content container.
        view?.let { rootLayout.addView(it) }

        // Go immersive for video playback, then reapply the system bar scrims
        val window = activity.window
        val decorView = window.decorView
        val insetsController = WindowInsetsControllerCompat(window, decorView)

        // Hide status bar + navigation bar (immersive sticky)
        insetsController.hide(WindowInsetsCompat.Type.systemBars())
        insetsController.systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        // Reapplies the scrims using the insets last stored on the activity.
        activity.applySystemBarScrims(activity.lastTopBarInset, activity.lastBottomBarInset)
    }

    override fun onHideCustomView() {
        activity.hideCustomView()
    }

    // File chooser support (opens native picker for apps that include file input)
    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        // Answers any earlier chooser with null before storing the new callback, so an older file
        // input is not left waiting.
        activity.filePathCallback?.onReceiveValue(null)
        activity.filePathCallback = filePathCallback

        // Convert the page's accept types (file extensions such as ".pdf" or MIME types)
        // into MIME types for the system document picker.
        val acceptedTypes: List<String> = fileChooserParams?.acceptTypes
            ?.filter { it.isNotBlank() }
            ?: emptyList()
        val mimeTypes = acceptedTypes.mapNotNull { rawType ->
            val type = rawType.trim().lowercase()
            when {
                type.startsWith(".") -> MimeTypeMap.getSingleton()
                    .getMimeTypeFromExtension(type.removePrefix("."))
                    ?: when (type.removePrefix(".")) {
                        "json" -> "application/json"
                        else -> "*/*"
                    }
                '/' in type -> type
                else -> null
            }
        }
        val intent = Intent(Intent.ACTION_GET_CONTENT).apply {
            addCategory(Intent.CATEGORY_OPENABLE)
            type = when {
                mimeTypes.isEmpty() -> "*/*"
                mimeTypes.size == 1 -> mimeTypes.single()
                else -> "*/*"
            }
            if (mimeTypes.size > 1) {
                putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes.toTypedArray())
            }
            // Multiple selection is allowed only for MODE_OPEN_MULTIPLE. Null params give false.
            putExtra(
                Intent.EXTRA_ALLOW_MULTIPLE,
                fileChooserParams?.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            )
        }

        // Offer camera capture next to the regular document picker when the accepted
        // types allow it.
        val cameraUri = if (shouldOfferCameraCapture(mimeTypes)) {
            // A null result here means the chooser is shown without a camera entry.
            activity.prepareWebCaptureUri()
        } else null
        val chooserIntent = Intent.createChooser(intent, "Choose file")
        if (cameraUri != null) {
            val captureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).apply {
                putExtra(MediaStore.EXTRA_OUTPUT, cameraUri)
                // The grant flags let the camera app write the photo into the prepared URI.
                addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }
            // EXTRA_INITIAL_INTENTS adds camera capture as an extra choice beside the document
            // picker.
            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, arrayOf<Parcelable>(captureIntent))
        }
        return try {
            activity.fileChooserLauncher.launch(chooserIntent)
            // Returning true tells WebView that the stored callback will be answered later.
            true
        } catch (e: Exception) {
            Log.e(TAG, "File chooser launch failed", e)
            // On launch failure the capture file and callback are cleared, and the page gets null,
            // so no state stays pending.
            activity.pendingWebCaptureFile = null
            activity.filePathCallback?.onReceiveValue(null)
            activity.filePathCallback = null
            false
        }
    }

    /**
     * Handles WebView permission prompts (e.g., getUserMedia for camera/microphone).
     * We request only the permissions corresponding to the requested resources.
     */
    private fun handlePermissionRequest(request: PermissionRequest?) {
        if (request == null) return

        val requiredAndroidPermissions = mutableListOf<String>()
        // Resources other than video and audio capture add no Android permission.
        for (resource in request.resources) {
            when (resource) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> requiredAndroidPermissions.add(Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> requiredAndroidPermissions.add(Manifest.permission.RECORD_AUDIO)
            }
        }

        val missing = requiredAndroidPermissions.filter {
            ContextCompat.checkSelfPermission(activity, it) != PackageManager.PERMISSION_GRANTED
        }
        // All requested resources are granted here, including those with no mapped permission, so
        // a request with only unmapped resources is granted at once.
        if (missing.isEmpty()) {
            request.grant(request.resources)
            return
        }

        // Only the missing permissions are requested. For example, a video plus audio request with
        // camera already granted asks for RECORD_AUDIO alone.
        // An earlier request still waiting is denied, so it settles before this one takes its place.
        activity.pendingWebPermissionRequest?.deny()
        activity.pendingWebPermissionRequest = request
        activity.webPermissionLauncher.launch(missing.toTypedArray())
    }

    // Support popups (window.open) through the activity's popup window handling
    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        // The activity decides based on whether a user gesture opened the popup. Its boolean
        // result tells WebView whether a window was supplied through resultMsg.
        return activity.attachPopupWindow(isUserGesture, resultMsg)
    }

    // The camera entry is offered when the page names no type or accepts images.
    private fun shouldOfferCameraCapture(mimeTypes: List<String>): Boolean =
        mimeTypes.isEmpty() || mimeTypes.any { it == "*/*" || it.startsWith("image/") }
}
