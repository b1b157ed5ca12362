/*
 * Robolectric tests that play the WebView engine's part against WebViewActivity's client. Each
 * test calls shouldInterceptRequest, shouldOverrideUrlLoading, the page-start, page-finish or
 * error callbacks directly through the shadows, then checks the response, the next started intent,
 * toasts, the progress bar or the dialog. Tests that need a network call serve() before start()
 * and reach the loopback server only through URLs built by proxied(); the server's handler records
 * every request header in received. Work the activity posts to the main looper runs only when
 * idle() is called, which is also how the load timeout is driven.
 */
package com.evdabex.config

import android.content.Intent
import android.content.pm.PackageInfo
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkInfo
import android.os.Looper
import android.view.View
import android.webkit.WebResourceError
import android.webkit.WebResourceResponse
import android.webkit.WebViewClient
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.URLEncoder
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import java.util.zip.GZIPOutputStream
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** The main web client as the WebView engine drives it: local pages, cleartext proxy, navigation, URL mode. */
@RunWith(RobolectricTestRunner::class)
class WebClientTest {
    /**
     * The target goes after url= percent-encoded, so fetching this prefix alone asks the proxy for
     * an empty target.
     */
    private val proxyPrefix = "https://appassets.androidplatform.net/__cleartext_proxy__/?url="
    /**
     * Kept so tearDown can stop it; it stays null in tests that never call serve().
     */
    private var server: HttpServer? = null
    /**
     * Filled by the server handler on the server's own thread, hence the concurrent map; keys are
     * the lowercased path and header name, values all of that header's values joined with commas,
     * for example "/data cookie" to "sid=42".
     */
    private val received = ConcurrentHashMap<String, String>()

    /**
     * stop(0) waits for no open exchange, and the elvis gives Unit when no server was started.
     */
    @After
    fun tearDown() = server?.stop(0) ?: Unit

    /**
     * With the default 0 it only runs tasks already due; a positive value moves the paused
     * main-looper clock forward and runs every delayed task that falls due within it.
     */
    private fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    /** Starts the app with [config] as www/config.json, in an asset path added before onCreate (assets come from the apk). */
    private fun start(config: String? = null): WebViewActivity {
        if (config != null) TestApp.useConfig(config)
        // setup() takes the activity through create, start and resume, then idle() runs whatever
        // that posted before the test reads the WebView.
        return Robolectric.buildActivity(WebViewActivity::class.java).setup().get().also { idle() }
    }

    /**
     * Form-encodes the whole target, so its colons and slashes become %3A and %2F and its own ? or
     * & cannot split the proxy's query.
     */
    private fun proxied(url: String) = proxyPrefix + URLEncoder.encode(url, "UTF-8")

    /**
     * Calls the client's interceptor the way the engine would for a request; null means the client
     * declined to answer, which the error tests check for.
     */
    private fun fetch(a: WebViewActivity, url: String, method: String = "GET", headers: Map<String, String> = emptyMap()) =
        shadowOf(a.getWebView()).webViewClient.shouldInterceptRequest(a.getWebView(), PageRequest(url, false, method, headers))

    /**
     * A failed host lookup as the engine reports it; the URL-mode test expects a load-error toast
     * from it and the offline test the no-internet dialog.
     */
    private val lookupError = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * Reads the body to its end and decodes it as UTF-8, whatever encoding the response declares.
     */
    private fun WebResourceResponse.text() = data.readBytes().toString(Charsets.UTF_8)

    /**
     * Headers must be added before sendResponseHeaders, which sends them; a length of -1 tells
     * HttpServer there is no body, so redirects pass an empty array, and use closes the body
     * stream to finish the exchange.
     */
    private fun HttpExchange.reply(code: Int, body: ByteArray, vararg headers: Pair<String, String>) {
        headers.forEach { (k, v) -> responseHeaders.add(k, v) }
        sendResponseHeaders(code, if (body.isEmpty()) -1 else body.size.toLong())
        responseBody.use { it.write(body) }
    }

    /**
     * Positions matter to the rewrite test: the key URI, seg1.ts and /abs/seg3.ts are relative and
     * get proxied, the two https lines stay as they are, and the trailing empty entry makes the
     * joined manifest end with a newline.
     */
    private val hls = listOf(
        "#EXTM3U", "#EXT-X-KEY:METHOD=AES-128,URI=\"key.bin\",IV=0x1", "#EXT-X-MEDIA:TYPE=AUDIO,URI=\"https://cdn.example.com/a.m3u8\"",
        "#EXTINF:10.0,", "seg1.ts", "https://cdn.example.com/seg2.ts", "/abs/seg3.ts", "",
    )

    /** A local HTTP server on 127.0.0.1: redirects, cookies, gzip, an HLS manifest, a 404. */
    private fun serve(): String {
        // Port 0 lets the system pick a free port and backlog 0 takes the system default.
        val s = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        // One context at the root receives every path; any path not listed below, such as /missing
        // or /never, gets a 404 with body nope.
        s.createContext("/") { ex ->
            ex.requestHeaders.forEach { (k, v) -> received["${ex.requestURI.path} $k".lowercase()] = v.joinToString() }
            // /login redirects with the cookie the proxy must replay on /data, and /old.m3u8
            // redirects into /hls/, so relative manifest lines have to resolve against the final
            // URL.
            when (ex.requestURI.path) {
                "/login" -> ex.reply(302, ByteArray(0), "Location" to "/data", "Set-Cookie" to "sid=42; Path=/")
                "/data" -> ex.reply(200, ByteArrayOutputStream().also { b -> GZIPOutputStream(b).use { it.write("proxied ok".toByteArray()) } }
                    .toByteArray(), "Content-Type" to "text/plain; charset=utf-8", "Content-Encoding" to "gzip")
                "/old.m3u8" -> ex.reply(301, ByteArray(0), "Location" to "/hls/live.m3u8")
                "/hls/live.m3u8" -> ex.reply(200, hls.joinToString("\n").toByteArray(), "Content-Type" to "application/vnd.apple.mpegurl")
                else -> ex.reply(404, "nope".toByteArray(), "Content-Type" to "text/plain")
            }
        }
        // With no executor set, the server handles requests on the thread start() creates, so the
        // test thread's blocking fetch calls can be answered.
        s.start()
        server = s
        // Base URL with the port the system chose; tests append paths to it.
        return "http://127.0.0.1:${s.address.port}"
    }

    // The start page comes from the assets, with the page scripts in it (no document-start scripts here).
    @Test
    fun localPagesServedFromAssetsWithPageScripts() {
        val a = start()
        val web = a.getWebView()
        val url = shadowOf(web).lastLoadedUrl
        // With no config the start page is the bundled index.html, served from the asset host.
        assertEquals("https://appassets.androidplatform.net/assets/www/index.html", url)
        val client = shadowOf(web).webViewClient
        // The interceptor builds the page from the assets, so its HTML can be read here as the
        // engine would receive it.
        val page = client.shouldInterceptRequest(web, PageRequest(url))!!
        assertEquals("text/html", page.mimeType)
        val html = page.text()
        // The cleartext interceptor must sit directly after <head>, ahead of any script of the
        // page itself.
        assertTrue(html.contains("<head><script>$CLEARTEXT_INTERCEPTOR_SCRIPT"))
        // The other scripts and the page's own content only need to be present somewhere in it.
        listOf(DOWNLOAD_INTERCEPTOR_SCRIPT, WEB_API_SHIM_SCRIPT, "AndroidAPI.printPage()", "<h1>It works</h1>")
            .forEach { assertTrue(it, html.contains(it)) }
        // A page from elsewhere gets the scripts once it has loaded.
        client.onPageFinished(web, "https://example.com/")
        // Lets any work posted by onPageFinished run before the check.
        idle()
        // The shadow keeps only the latest evaluated script, so this checks that the download
        // interceptor is the last one evaluated.
        assertEquals(DOWNLOAD_INTERCEPTOR_SCRIPT, shadowOf(web).lastEvaluatedJavascript)
    }

    // An http URL through the proxy: redirect followed with its cookie, gzip undone, CORS headers added.
    @Test
    fun cleartextProxyFetchesNatively() {
        val base = serve()
        val a = start()
        // /login answers with a redirect; Origin and a custom header are sent as a page would send
        // them.
        val res = fetch(a, proxied("$base/login"), headers = mapOf("Origin" to "https://appassets.androidplatform.net", "X-Test" to "1"))!!
        // Status, type and charset come from the final /data response: "text/plain; charset=utf-8"
        // is split into mime type and encoding, and the body is the gunzipped text.
        assertEquals(listOf(200, "text/plain", "utf-8", "proxied ok"), listOf(res.statusCode, res.mimeType, res.encoding, res.text()))
        // The cookie set on the redirect goes with the next request; the page's own headers go too, bar its Origin.
        assertEquals(listOf("sid=42", "1", null), listOf("cookie", "x-test", "origin").map { received["/data $it"] })
        assertEquals("*", res.responseHeaders["Access-Control-Allow-Origin"])
        // The body is already decompressed, so a Content-Encoding passed on would no longer
        // describe it; the match ignores case.
        assertTrue(res.responseHeaders.keys.none { it.equals("Content-Encoding", true) })
        // A CORS preflight is answered without asking the server.
        val preflight = fetch(a, proxied("$base/never"), "OPTIONS")!!
        assertEquals(200, preflight.statusCode)
        assertEquals("*", preflight.responseHeaders["Access-Control-Allow-Headers"])
        // Every request the server handles logs its Host header, so no /never host entry means
        // nothing reached the server.
        assertNull(received["/never host"])
    }

    // HLS manifest lines are rewritten against the manifest's final URL (after the redirect).
    @Test
    fun hlsManifestLinesGoThroughTheProxy() {
        val base = serve()
        // /old.m3u8 answers with a 301 to /hls/live.m3u8, the URL the manifest lines must be
        // resolved against.
        val res = fetch(start(), proxied("$base/old.m3u8"))!!
        assertEquals("application/vnd.apple.mpegurl", res.mimeType)
        val body = res.text()
        // Content-Length has to describe the rewritten body, which is longer than what the server
        // sent.
        assertEquals(body.toByteArray().size.toString(), res.responseHeaders["Content-Length"])
        // Worked through: key.bin and seg1.ts resolve under /hls/ of the final URL and
        // /abs/seg3.ts under the host root, each then wrapped by proxied(); the https lines, tags
        // and the empty last line stay unchanged.
        val expected = hls.toMutableList().apply {
            this[1] = "#EXT-X-KEY:METHOD=AES-128,URI=\"${proxied("$base/hls/key.bin")}\",IV=0x1"
            this[4] = proxied("$base/hls/seg1.ts")
            this[6] = proxied("$base/abs/seg3.ts")
        }
        assertEquals(expected, body.split("\n"))
    }

    // Proxy error paths: server errors pass through with their body; unreachable hosts and bad targets give no response.
    @Test
    fun cleartextProxyErrorPath() {
        val base = serve()
        val a = start()
        // A 404 is still a response: status, the body nope and the CORS header all come through.
        val missing = fetch(a, proxied("$base/missing"))!!
        assertEquals(404, missing.statusCode)
        assertEquals("nope", missing.text())
        assertEquals("*", missing.responseHeaders["Access-Control-Allow-Origin"])
        // Binding port 0 and closing the socket at once yields a port with no listener, so the
        // connection is refused.
        val closedPort = ServerSocket(0, 1, InetAddress.getLoopbackAddress()).use { it.localPort }
        assertNull(fetch(a, proxied("http://127.0.0.1:$closedPort/x")))
        // An ftp target is not fetched either.
        assertNull(fetch(a, proxied("ftp://127.0.0.1/x")))
        assertNull(fetch(a, proxyPrefix))
    }

    // Navigation: other apps for tel/mailto/market/Play/intent links, the viewer for a main-frame PDF, the WebView for the rest.
    @Test
    fun navigation() {
        val a = start()
        // Installing these two lets intents aimed at the store and the scanner resolve;
        // com.missing stays uninstalled for the fallback cases.
        listOf("com.android.vending", "com.example.scanner")
            .forEach { shadowOf(a.packageManager).installPackage(PackageInfo().apply { packageName = it }) }
        val web = a.getWebView()
        val client = shadowOf(web).webViewClient
        // true from shouldOverrideUrlLoading means the WebView does not load the URL itself.
        fun go(url: String, mainFrame: Boolean = true) = client.shouldOverrideUrlLoading(web, PageRequest(url, mainFrame))
        // Each call takes the next started intent off the shadow's queue, so null means nothing
        // further was started.
        fun started(): Intent? = shadowOf(a).nextStartedActivity

        assertTrue(go("tel:+123456"))
        assertEquals(listOf(Intent.ACTION_DIAL, "tel:+123456"), started()!!.let { listOf(it.action, it.dataString) })
        assertTrue(go("mailto:a@example.com"))
        assertEquals(listOf(Intent.ACTION_SENDTO, "mailto:a@example.com"), started()!!.let { listOf(it.action, it.dataString) })
        // The market scheme and the Play web URL both end in a view intent bound to the store
        // package.
        for (store in listOf("market://details?id=com.example.app", "https://play.google.com/store/apps/details?id=x")) {
            assertTrue(go(store))
            assertEquals(listOf(Intent.ACTION_VIEW, store, "com.android.vending"), started()!!.let { listOf(it.action, it.dataString, it.`package`) })
        }
        assertTrue(go("https://example.com/files/guide.pdf"))
        assertEquals(listOf(PdfActivity::class.java.name, "https://example.com/files/guide.pdf"),
            started()!!.let { listOf(it.component?.className, it.dataString) })
        // The same kind of link in a subframe is left to the WebView.
        assertFalse(go("https://example.com/frame/guide.pdf", mainFrame = false))
        assertFalse(go("https://example.com/page"))
        assertFalse(go("http://example.com/page"))
        assertNull(started())
        // intent: links reach an installed app only as browsable, else the fallback URL, else the store.
        assertTrue(go("intent://scan/#Intent;scheme=zxing;package=com.example.scanner;launchFlags=0x1;end"))
        started()!!.let {
            assertEquals(listOf("zxing://scan/", "com.example.scanner", true, 0),
                listOf(it.dataString, it.`package`, it.hasCategory(Intent.CATEGORY_BROWSABLE), it.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION))
        }
        // The fallback URL is percent-decoded before it is opened.
        assertTrue(go("intent://x/#Intent;scheme=foo;package=com.missing;S.browser_fallback_url=https%3A%2F%2Fexample.com%2Fget;end"))
        assertEquals("https://example.com/get", started()!!.dataString)
        // With no fallback, the store's details page for the package id is opened.
        assertTrue(go("intent://x/#Intent;scheme=foo;package=com.missing;end"))
        assertEquals("https://play.google.com/store/apps/details?id=com.missing", started()!!.dataString)
        // A link naming a component instead of a package gets false and starts nothing.
        assertFalse(go("intent:#Intent;component=com.other/.Secret;end"))
        assertNull(started())
    }

    // URL mode: pull-to-refresh with the page's guard, loading bar, load timeout, error toasts.
    @Test
    fun urlModeRefreshLoadingTimeoutAndErrors() {
        // URL mode with the loading bar on and the no-internet dialog off; the errors below are
        // expected as toasts.
        val a = start("""{"mode":"url","url":"https://example.com/","loadingIndicator":true,"noInternetDialog":false}""")
        val web = a.getWebView()
        assertEquals("https://example.com/", shadowOf(web).lastLoadedUrl)
        assertTrue(a.swipeRefreshLayout.isEnabled)
        // The page is at the top and the guard is not blocking, so a pull can start a refresh.
        assertFalse(a.swipeRefreshLayout.canChildScrollUp())
        // The page reaches this object under that name; setting blocked here does what the page
        // would do through it.
        val guard = shadowOf(web).getJavascriptInterface("HtmlToApkPullRefresh") as WebViewActivity.PullRefreshGuard
        guard.blocked = true
        // A blocked guard makes the layout treat the page as scrolled, so no refresh begins.
        assertTrue(a.swipeRefreshLayout.canChildScrollUp())
        guard.blocked = false

        val client = shadowOf(web).webViewClient
        client.onPageStarted(web, "https://example.com/", null)
        assertEquals(View.VISIBLE, a.progressBar.visibility)
        shadowOf(web).webChromeClient.onProgressChanged(web, 40)
        assertEquals(40, a.progressBar.progress)
        // The timeout falls between 29 and 31 seconds after the page started: no toast at 29, the
        // timeout toast by 31, with the bar hidden.
        idle(29)
        assertNull(ShadowToast.getTextOfLatestToast())
        idle(2)
        assertEquals(a.getString(R.string.page_load_timeout), ShadowToast.getTextOfLatestToast())
        assertEquals(View.GONE, a.progressBar.visibility)

        client.onPageStarted(web, "https://example.com/", null)
        // A 503 on the main page gives the server-error toast, and a failed host lookup the
        // load-error toast.
        client.onReceivedHttpError(web, PageRequest("https://example.com/"), WebResourceResponse("text/html", "utf-8", 503, "Down", null, null))
        assertEquals(a.getString(R.string.error_server), ShadowToast.getTextOfLatestToast())
        client.onReceivedError(web, PageRequest("https://example.com/"), lookupError)
        assertEquals(a.getString(R.string.error_page_load), ShadowToast.getTextOfLatestToast())
        // Errors of subresources do not count.
        ShadowToast.reset()
        // A request marked false here, an image, raises no toast even with a 500.
        client.onReceivedHttpError(web, PageRequest("https://example.com/x.png", false), WebResourceResponse("image/png", null, 500, "x", null, null))
        assertNull(ShadowToast.getTextOfLatestToast())
        // A page that finishes in time reports nothing.
        client.onPageStarted(web, "https://example.com/", null)
        client.onPageFinished(web, "https://example.com/")
        // Forty seconds pass with no toast, so no timeout is left to fire, neither this load's nor
        // the one started before the errors.
        idle(40)
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    /**
     * Off clears the active network; on sets a connected Wi-Fi network and gives the active
     * network the internet capability, so both NetworkInfo and the capabilities report a
     * connection.
     */
    private fun online(on: Boolean) {
        val cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
        // Returns early with the setter's Unit, leaving no network set.
        if (!on) return shadowOf(cm).setActiveNetworkInfo(null)
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
            NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        val caps = ShadowNetworkCapabilities.newInstance()
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
    }

    // URL mode offline: a failed load shows the no-internet dialog; retry reloads only once online.
    @Test
    fun noInternetDialogWithRetry() {
        // Online at start, so the first load raises no dialog.
        online(true)
        val a = start("""{"mode":"url","url":"https://example.com/"}""")
        assertNull(ShadowDialog.getLatestDialog())
        // Going offline first makes the following lookup error show the dialog.
        online(false)
        val web = a.getWebView()
        shadowOf(web).webViewClient.onReceivedError(web, PageRequest("https://example.com/"), lookupError)
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        val retry = dialog.findViewById<View>(R.id.ios_button_single)
        // Loading another URL makes any reload by retry visible in lastLoadedUrl.
        web.loadUrl("about:blank")
        retry.performClick()
        // Retry while still offline keeps the dialog and loads nothing.
        assertTrue(dialog.isShowing)
        assertEquals("about:blank", shadowOf(web).lastLoadedUrl)
        online(true)
        retry.performClick()
        assertFalse(dialog.isShowing)
        // Once online, retry closes the dialog and loads the configured URL again.
        assertEquals("https://example.com/", shadowOf(web).lastLoadedUrl)
    }
}
