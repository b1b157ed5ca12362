/*
 * Routes navigation inside the popup WebView, sharing resource interception with the main client.
 * Main-frame PDF links go to PdfActivity, blob URLs go to the activity's download bridge, and
 * everything else goes to the activity's external navigation handler, whose boolean becomes the
 * handled result. When a handled, non-blob navigation leaves the popup with an empty history, the
 * popup is closed.
 */
package com.evdabex.config

import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * WebViewClient for the popup (window.open) WebView. It delegates resource
 * interception to the main client, opens PDF links, downloads blob URLs and
 * hands other navigation to the activity's external navigation handling.
 */
class PopupWebViewClient(private val activity: WebViewActivity) : WebViewClient() {
    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        return activity.mainWebViewClient.shouldInterceptRequest(view, request)
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val url = request?.url
        return when {
            // The main-frame check keeps subframe PDF requests out of the viewer.
            request?.isForMainFrame == true && PdfActivity.isPdf(url) ->
                PdfActivity.open(activity, url!!)
            url?.scheme.equals("blob", true) && view != null -> {
                // The file name is "export_" followed by the current time in milliseconds, with a
                // generic binary MIME type.
                activity.androidApi.downloadBlobUrlIn(
                    view,
                    "HtmlToApkDownloads",
                    url.toString(),
                    "export_${System.currentTimeMillis()}",
                    "application/octet-stream"
                )
                true
            }
            else -> activity.handleExternalNavigation(url)
        }.also { handled ->
            // Close the popup once a handled navigation leaves it without any history.
            if (handled && !url?.scheme.equals("blob", true) &&
                view != null && view.copyBackForwardList().size == 0
            ) {
                // Closing is posted to run after this callback returns. The identity check skips
                // it if another popup has replaced this one in the meantime.
                view.post {
                    if (activity.popupWebView === view) {
                        activity.closePopupWebView()
                    }
                }
            }
        }
    }
}
