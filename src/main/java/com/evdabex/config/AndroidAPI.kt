package com.evdabex.config

import android.webkit.JavascriptInterface
import android.webkit.WebView
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.FutureTask

/**
 * The page's bridge, registered as `AndroidAPI`. Its `@JavascriptInterface` methods hand the page's
 * requests to the work the activity and [AdMobBridge] hold. They are called on the WebView's bridge
 * thread, so activity work is posted to the UI thread. Results come back through the `on…` callbacks
 * and reach the page as window events (`window.addEventListener("cameraResult", e => e.detail)`),
 * with the request's callback id in the detail.
 */
class AndroidAPI internal constructor(
    private val activity: WebViewActivity,
    private val pro: Boolean,
    private val adMobBridge: AdMobBridge,
) {
    companion object {
        // Static the Java helper RunnableTaskDispatcher (kind 1) calls.
        @JvmStatic fun sendToWebView(webView: WebView, api: AndroidAPI, js: String) = api.sendToWebView(webView, js)
    }

    /** Camera the preview uses: "front"/"user" for the front camera, anything else the back one. */
    @Volatile
    var cameraFacingMode: String = "back"

    // The emitter AdMobBridge uses: window.dispatchEvent(new CustomEvent(name, { detail })).
    fun emit(event: String, detail: JSONObject) = adMobBridge.emit(event, detail)

    /** Runs [js] in [webView]; called on the UI thread. */
    fun sendToWebView(webView: WebView, js: String) {
        webView.evaluateJavascript(js, null)
    }

    // ── Photo, camera preview, files, permissions, print ──

    @JavascriptInterface
    fun capturePhoto(callbackId: String, front: Boolean) {
        activity.runOnUiThread { activity.capturePhoto(callbackId, front) }
    }

    @JavascriptInterface
    fun startCameraPreview(facingMode: String) {
        cameraFacingMode = facingMode
        activity.runOnUiThread { activity.startCameraPreview() }
    }

    @JavascriptInterface
    fun stopCameraPreview() {
        activity.runOnUiThread { activity.stopCameraPreview() }
    }

    @JavascriptInterface
    fun pickFile(mimeType: String, callbackId: String) {
        activity.runOnUiThread { activity.pickFile(mimeType, callbackId) }
    }

    @JavascriptInterface
    fun createFile(fileName: String, mimeType: String, content: String, callbackId: String) {
        activity.runOnUiThread { activity.createFile(fileName, mimeType, content, callbackId) }
    }

    @JavascriptInterface
    fun requestPermission(permission: String, callbackId: String) {
        activity.runOnUiThread { activity.requestPermission(permission, callbackId) }
    }

    /** [permissionsJson] is a JSON array of permission names. */
    @JavascriptInterface
    fun requestPermissions(permissionsJson: String, callbackId: String) {
        val names = JSONArray(permissionsJson)
        val permissions = Array(names.length()) { names.getString(it) }
        activity.runOnUiThread { activity.requestPermissions(permissions, callbackId) }
    }

    /** Opens the print dialog; returns "" or the activity's error code ("page_not_ready", …). */
    @JavascriptInterface
    fun printPage(): String {
        // The caller waits for the UI thread's answer.
        val task = FutureTask<String> { activity.printCurrentPage() ?: "" }
        activity.runOnUiThread(task)
        return task.get()
    }

    @JavascriptInterface
    fun isPro(): Boolean = pro

    // ── Downloads ──

    /** Reads [blobUrl] in the main page, which hands the data back to [onBlobDownloaded]. */
    @JavascriptInterface
    fun downloadBlobUrl(blobUrl: String, fileName: String, mimeType: String) {
        downloadBlobUrlIn(activity.getWebView(), "AndroidAPI", blobUrl, fileName, mimeType)
    }

    /**
     * Reads [blobUrl] inside [webView]'s page with FileReader and passes the data URL (or the error)
     * to `window[interfaceName].onBlobDownloaded(dataUrl, fileName, mimeType)` /
     * `onBlobDownloadError(message)`.
     */
    fun downloadBlobUrlIn(webView: WebView, interfaceName: String, blobUrl: String, fileName: String, mimeType: String) {
        val js = """(function () {
  var bridge = window[${JSONObject.quote(interfaceName)}];
  var xhr = new XMLHttpRequest();
  xhr.open('GET', ${JSONObject.quote(blobUrl)}, true);
  xhr.responseType = 'blob';
  xhr.onload = function () {
    var blob = xhr.response;
    if (!blob || xhr.status >= 400) { bridge.onBlobDownloadError('blob_read_failed'); return; }
    var reader = new FileReader();
    reader.onload = function () {
      bridge.onBlobDownloaded(String(reader.result), ${JSONObject.quote(fileName)},
        ${JSONObject.quote(mimeType)} || blob.type || 'application/octet-stream');
    };
    reader.onerror = function () { bridge.onBlobDownloadError('blob_read_failed'); };
    reader.readAsDataURL(blob);
  };
  xhr.onerror = function () { bridge.onBlobDownloadError('blob_fetch_failed'); };
  xhr.send();
})();"""
        webView.post { sendToWebView(webView, js) }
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
    fun onBlobDownloadError(message: String) {
        onDownloadResult("", false, message)
    }

    // ── Ads and consent (AdMobBridge posts its own UI work) ──

    /** The result arrives as the `adResult` event. */
    @JavascriptInterface
    fun initializeAds() {
        adMobBridge.initializeFromJs()
    }

    @JavascriptInterface
    fun loadBanner(adUnitId: String, position: String) {
        adMobBridge.loadBanner(adUnitId, position)
    }

    @JavascriptInterface
    fun showBanner() {
        adMobBridge.showBanner()
    }

    @JavascriptInterface
    fun hideBanner() {
        adMobBridge.hideBanner()
    }

    @JavascriptInterface
    fun setBannerPosition(position: String) {
        adMobBridge.setBannerPosition(position)
    }

    @JavascriptInterface
    fun loadInterstitial(adUnitId: String) {
        adMobBridge.loadInterstitial(adUnitId)
    }

    @JavascriptInterface
    fun showInterstitial() {
        adMobBridge.showInterstitial()
    }

    @JavascriptInterface
    fun loadRewarded(adUnitId: String) {
        adMobBridge.loadRewarded(adUnitId)
    }

    /** [callbackName] (a dotted window path, may be null) is called with the reward amount and type. */
    @JavascriptInterface
    fun showRewarded(callbackName: String?) {
        adMobBridge.showRewarded(callbackName)
    }

    @JavascriptInterface
    fun isBannerLoaded(): Boolean = adMobBridge.isBannerLoaded()

    @JavascriptInterface
    fun isInterstitialLoaded(): Boolean = adMobBridge.isInterstitialLoaded()

    @JavascriptInterface
    fun isRewardedLoaded(): Boolean = adMobBridge.isRewardedLoaded()

    /** The consent state as JSON text (canRequestAds, consentStatus, privacyOptionsRequired, …). */
    @JavascriptInterface
    fun getConsentStatus(): String = adMobBridge.consentStatusJson().toString()

    @JavascriptInterface
    fun isPrivacyOptionsRequired(): Boolean = adMobBridge.isPrivacyOptionsRequired()

    @JavascriptInterface
    fun showPrivacyOptions() {
        adMobBridge.showPrivacyOptions()
    }

    @JavascriptInterface
    fun resetConsent() {
        adMobBridge.resetConsent()
    }

    // ── Results to the page ──

    fun onCameraResult(callbackId: String, success: Boolean, dataUrl: String?, error: String? = null) {
        emit(
            "cameraResult",
            JSONObject().put("callbackId", callbackId).put("success", success)
                .put("data", dataUrl).put("error", error),
        )
    }

    fun onCameraPreviewResult(success: Boolean, active: Boolean, error: String?) {
        emit(
            "cameraPreviewResult",
            JSONObject().put("success", success).put("active", active)
                .put("facingMode", cameraFacingMode).put("error", error),
        )
    }

    fun onFilePicked(callbackId: String, data: String?, error: String? = null) {
        emit(
            "filePicked",
            JSONObject().put("callbackId", callbackId).put("success", data != null)
                .put("data", data).put("error", error),
        )
    }

    fun onFileWritten(callbackId: String, uri: String?, success: Boolean, error: String?) {
        emit(
            "fileWritten",
            JSONObject().put("callbackId", callbackId).put("success", success)
                .put("uri", uri).put("error", error),
        )
    }

    fun onPermissionResult(callbackId: String, permission: String, granted: Boolean) {
        emit(
            "permissionResult",
            JSONObject().put("callbackId", callbackId).put("permission", permission).put("granted", granted),
        )
    }

    /** [results] maps each permission name to whether it was granted. */
    fun onPermissionsResult(callbackId: String, results: JSONObject) {
        emit("permissionsResult", JSONObject().put("callbackId", callbackId).put("results", results))
    }

    fun onPermissionsResult(callbackId: String, results: Map<String, Boolean>) =
        onPermissionsResult(callbackId, JSONObject(results))

    fun onDownloadResult(fileName: String, success: Boolean, error: String?) {
        emit(
            "downloadResult",
            JSONObject().put("fileName", fileName).put("success", success).put("error", error),
        )
    }

    // Called from onPause. Nothing in the app starts sensors or location updates, so there is
    // nothing to stop.
    fun stopAllSensors() {}

    fun stopLocationUpdates() {}
}
