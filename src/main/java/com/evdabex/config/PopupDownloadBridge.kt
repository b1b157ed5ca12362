package com.evdabex.config

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONException

internal class PopupDownloadBridge(
    private val activity: WebViewActivity,
    private val api: AndroidAPI,
    private val target: WebView
) {
    companion object {
        const val NAME = "HtmlToApkDownloads"
    }

    /**
     * WebView calls these methods on its own background thread, not the main thread.
     */
    @JavascriptInterface
    fun downloadBlobUrl(blobUrl: String, fileName: String, mimeType: String) {
        // The fetch runs in target, and results come back through this same interface name.
        api.downloadBlobUrlIn(
            target,
            NAME,
            blobUrl,
            fileName,
            mimeType
        )
    }

    @JavascriptInterface
    fun downloadDataUri(dataUri: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUri, fileName, mimeType)
    }

    @JavascriptInterface
    fun onBlobDownloaded(dataUrl: String, fileName: String, mimeType: String) {
        activity.downloadDataUri(dataUrl, fileName, mimeType)
    }

    @JavascriptInterface
    @Throws(JSONException::class)
    fun onBlobDownloadError(message: String) {
        api.onBlobDownloadError(message)
    }
}
