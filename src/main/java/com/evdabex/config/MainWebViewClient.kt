/*
 * WebViewClient of the main WebView. Requests for the cleartext proxy URL are fetched natively by
 * the activity, and in local mode the bundled pages are served by the activity's asset loader.
 * Main-frame PDF links open the PDF viewer, other links go through the activity's external
 * navigation handling. Page start arms the load timeout and the loading bar; page finish ends
 * them, dismisses the splash and sends the deep link to the page. Main-frame load errors end in
 * the no-internet dialog or an error toast.
 */
package com.evdabex.config

import android.graphics.Bitmap
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.webkit.WebViewFeature

/** How long a page may load before pageLoadTimeoutRunnable reports it. */
private const val PAGE_LOAD_TIMEOUT_MS = 30_000L

private const val ASSET_HOST = "appassets.androidplatform.net"
private const val CLEARTEXT_PROXY_PATH = "/__cleartext_proxy__"
private const val LOCAL_ASSETS_URL = "https://$ASSET_HOST/assets/"

/** The same print shim that onCreate registers at document start. */
private const val PRINT_SHIM_SCRIPT = "window.print = function() { AndroidAPI.printPage(); };"

class MainWebViewClient(
    private val activity: WebViewActivity,
    private val isUrlMode: Boolean,
    private val localMode: Boolean
) : WebViewClient() {

    // Without document-start scripts the page scripts are put into the bundled HTML as it is
    // served, and evaluated on other pages once they have finished loading.
    private val documentStartSupported =
        WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)

    override fun shouldInterceptRequest(view: WebView?, request: WebResourceRequest?): WebResourceResponse? {
        val req = request ?: return null
        val uri = req.url ?: return null
        // https://appassets.androidplatform.net/__cleartext_proxy__/?url=<http URL>
        if (uri.host.equals(ASSET_HOST, true) && uri.path?.startsWith(CLEARTEXT_PROXY_PATH) == true) {
            val target = uri.getQueryParameter("url") ?: return null
            return activity.fetchProxyResource(target, req)
        }
        if (!localMode) return null
        val response = activity.assetLoader?.shouldInterceptRequest(uri) ?: return null
        val data = response.data
        if (!documentStartSupported && data != null &&
            response.mimeType?.startsWith("text/html", true) == true
        ) {
            val scripts = listOf(
                CLEARTEXT_INTERCEPTOR_SCRIPT,
                DOWNLOAD_INTERCEPTOR_SCRIPT,
                PRINT_SHIM_SCRIPT,
                WEB_API_SHIM_SCRIPT
            )
            response.data = HtmlScriptInjector.inject(data, scripts.joinToString("\n", "<script>", "</script>"))
        }
        return response
    }

    override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
        val req = request ?: return false
        val url = req.url ?: return false
        // The main-frame check keeps subframe PDF requests out of the viewer.
        if (req.isForMainFrame && PdfActivity.isPdf(url)) {
            return PdfActivity.open(activity, url)
        }
        return activity.handleExternalNavigation(url)
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        activity.pageLoadFinished = false
        activity.lastPageLoadFailed = false
        // Only one timeout is pending at a time.
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
        activity.pageLoadHandler.postDelayed(activity.pageLoadTimeoutRunnable, PAGE_LOAD_TIMEOUT_MS)
        // The same condition as the chrome client's progress updates.
        if (isUrlMode && activity.displayConfig.loadingIndicator) {
            activity.progressBar.progress = 0
            activity.progressBar.visibility = View.VISIBLE
        }
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
        activity.swipeRefreshLayout.isRefreshing = false
        activity.onPageFinished(activity)
        // Bundled pages already got the scripts from shouldInterceptRequest.
        val servedFromAssets = localMode && url?.startsWith(LOCAL_ASSETS_URL) == true
        if (!documentStartSupported && !servedFromAssets) {
            activity.injectCleartextInterceptor()
            activity.injectBlobDownloadInterceptor()
        }
        activity.emitDeepLink()
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        if (request?.isForMainFrame == true) onMainFrameError(false)
    }

    override fun onReceivedHttpError(
        view: WebView?,
        request: WebResourceRequest?,
        errorResponse: WebResourceResponse?
    ) {
        super.onReceivedHttpError(view, request, errorResponse)
        if (request?.isForMainFrame == true) onMainFrameError((errorResponse?.statusCode ?: 0) >= 500)
    }

    private fun onMainFrameError(serverError: Boolean) {
        activity.lastPageLoadFailed = true
        activity.onLoadError(activity)
        if (isUrlMode && activity.displayConfig.noInternetDialog && !activity.isNetworkConnected()) {
            // The dialog's retry reloads the page, so the timeout is not left to report it again.
            activity.pageLoadHandler.removeCallbacks(activity.pageLoadTimeoutRunnable)
            activity.showNoInternetDialog()
        } else {
            activity.onPageLoadFailed(
                activity.getString(if (serverError) R.string.error_server else R.string.error_page_load)
            )
        }
    }
}
