package com.evdabex.config

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.util.Log
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import androidx.activity.ComponentActivity
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import x5.c_2
import x5.d_2
import x5.e_2
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.Locale
import java.util.zip.GZIPInputStream
import java.util.zip.InflaterInputStream

class WebViewActivity : ComponentActivity() {

    private lateinit var androidApi: AndroidAPI
    private var pendingGeolocationCallback: GeolocationPermissions.Callback? = null
    private var pendingGeolocationOrigin: String? = null
    private var cachedUserAgent = ""

    private fun hasLocationPermission(): Boolean {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
    }

    private fun handleIntentUrl(url: String): Boolean {
        return try {
            val intent = Intent.parseUri(url, Intent.URI_INTENT_SCHEME)
            // Only browsable activities may be reached from web content
            intent.addCategory(Intent.CATEGORY_BROWSABLE)
            intent.component = null
            intent.selector = null
            intent.flags = intent.flags and (
                Intent.FLAG_GRANT_READ_URI_PERMISSION or
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION or
                    Intent.FLAG_GRANT_PREFIX_URI_PERMISSION
                ).inv()
            val pkg = intent.`package`
            // The capital S variant is only consulted when the plain extra is missing
            val fallbackUrl = intent.getStringExtra("browser_fallback_url")
                ?: intent.getStringExtra("S.browser_fallback_url")
            when {
                // Installed app — relaunch via intent
                pkg != null && isPackageInstalled(pkg) -> {
                    launchExternalApp(intent)
                }
                // Use the fallback URL
                !fallbackUrl.isNullOrBlank() -> launchExternalApp(fallbackUrl.toUri())
                // Nothing works — send user to Play Store
                pkg != null -> launchExternalApp(
                    "https://play.google.com/store/apps/details?id=$pkg".toUri(),
                    "com.android.vending"
                )
                else -> false
            }
        } catch (e: Exception) {
            false
        }
    }

    private fun fetchProxyResource(requestedUrl: String, request: WebResourceRequest): WebResourceResponse? {
        return try {
            var currentUrl = requestedUrl
            val method = request.method ?: "GET"
            if (method.equals("OPTIONS", ignoreCase = true)) {
                val corsHeaders = mapOf(
                    "Access-Control-Allow-Origin" to "*",
                    "Access-Control-Allow-Methods" to "GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH",
                    "Access-Control-Allow-Headers" to "*",
                    "Access-Control-Allow-Credentials" to "true",
                    "Access-Control-Max-Age" to "86400"
                )
                return WebResourceResponse("text/plain", "UTF-8", 200, "OK", LinkedHashMap(corsHeaders), "".byteInputStream())
            }

            // Follow redirects
            var redirectCount = 0
            var finalConnection: HttpURLConnection
            while (true) {
                val u = URL(currentUrl)
                val c = u.openConnection() as HttpURLConnection
                finalConnection = c
                c.instanceFollowRedirects = false
                c.connectTimeout = 15_000
                c.readTimeout = 60_000
                c.requestMethod = method

                // Copy request headers
                request.requestHeaders?.forEach { (k, v) ->
                    val lk = k.lowercase(Locale.ROOT)
                    if (lk != "host" && lk != "accept-encoding" && !lk.startsWith("sec-fetch-")) {
                        if (lk == "origin" && v.contains("appassets.androidplatform.net")) return@forEach
                        if (lk == "referer" && v.contains("appassets.androidplatform.net")) return@forEach
                        kotlin.runCatching { c.setRequestProperty(k, v) }
                    }
                }

                // Inject User-Agent if not present
                val ua = cachedUserAgent.ifBlank { "Mozilla/5.0 (Linux; Android 10; K) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Mobile Safari/537.36" }
                if (c.getRequestProperty("User-Agent").isNullOrBlank()) {
                    kotlin.runCatching { c.setRequestProperty("User-Agent", ua) }
                }

                // Inject cookies
                val cm = kotlin.runCatching { CookieManager.getInstance() }.getOrNull()
                if (c.getRequestProperty("Cookie").isNullOrBlank() && cm != null) {
                    cm.getCookie(currentUrl)?.takeIf { it.isNotBlank() }?.let {
                        kotlin.runCatching { c.setRequestProperty("Cookie", it) }
                    }
                }

                c.connect()
                val code = c.responseCode

                // Persist updated cookies back to WebView
                c.headerFields?.forEach { (key, values) ->
                    if (key != null && key.equals("Set-Cookie", ignoreCase = true)) {
                        values.forEach { cookie -> cm?.setCookie(currentUrl, cookie) }
                    }
                }

                if (code !in 301..303 && code != 307 && code != 308 || redirectCount >= 5) break
                val location = c.getHeaderField("Location")
                if (location.isNullOrBlank()) break
                currentUrl = URL(u, location).toString()
                redirectCount++
                c.disconnect()
            }

            val connection = finalConnection
            val statusCode = connection.responseCode
            val reasonPhrase = connection.responseMessage?.takeIf { it.isNotBlank() }
                ?: when (statusCode) {
                    200 -> "OK"
                    206 -> "Partial Content"
                    else -> "OK"
                }

            val rawContentType = connection.contentType ?: "application/octet-stream"
            val mimeType = rawContentType.substringBefore(";").trim()
            val encoding: String? = if (
                mimeType.startsWith("video/", ignoreCase = true) ||
                mimeType.startsWith("audio/", ignoreCase = true) ||
                mimeType.startsWith("image/", ignoreCase = true) ||
                mimeType.equals("application/octet-stream", ignoreCase = true) ||
                mimeType.equals("application/pdf", ignoreCase = true) ||
                mimeType.equals("application/wasm", ignoreCase = true) ||
                requestedUrl.substringBefore("?").endsWith(".ts", ignoreCase = true) ||
                requestedUrl.substringBefore("?").endsWith(".mp4", ignoreCase = true) ||
                !rawContentType.contains("charset=", ignoreCase = true)
            ) null else rawContentType.substringAfter("charset=", "").substringBefore(";").trim().ifBlank { null }

            val skipHeaders = setOf(
                "connection", "keep-alive", "transfer-encoding", "te", "trailer",
                "upgrade", "proxy-authenticate", "proxy-authorization"
            )
            val responseHeaders = mutableMapOf<String, String>()
            connection.headerFields?.forEach { (key, values) ->
                if (key != null && key.lowercase(Locale.ROOT) !in skipHeaders) {
                    if (values.isNotEmpty()) {
                        responseHeaders[key] = if (values.size == 1) values[0] else values.joinToString(", ")
                    }
                }
            }

            val contentEncoding = connection.contentEncoding?.lowercase(Locale.ROOT) ?: ""
            var rawInputStream: InputStream? =
                if (statusCode >= 400) connection.errorStream else null
            if (rawInputStream == null) rawInputStream = connection.inputStream
            var dataStream: InputStream? = rawInputStream

            if (contentEncoding.contains("gzip") && dataStream != null) {
                dataStream = GZIPInputStream(dataStream)
            } else if (contentEncoding.contains("deflate") && dataStream != null) {
                dataStream = InflaterInputStream(dataStream)
            }

            // Strip encoding header if we decompressed
            if (contentEncoding.contains("gzip") || contentEncoding.contains("deflate")) {
                responseHeaders.keys.filter {
                    it.equals("Content-Encoding", ignoreCase = true) || it.equals("Content-Length", ignoreCase = true)
                }.forEach { responseHeaders.remove(it) }
            }

            // Rewrite HLS manifests so the URLs inside them go through the proxy
            val urlPathWithoutQuery = requestedUrl.substringBefore("?")
            val isManifest = mimeType.contains("mpegurl", ignoreCase = true) || urlPathWithoutQuery.endsWith(".m3u8", ignoreCase = true)

            if (isManifest && dataStream != null) {
                val textBody = dataStream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                val resolvedUrl = URL(currentUrl)

                val rewrittenText = textBody.lines().joinToString("\n") { line ->
                    rewriteProxyLine(resolvedUrl, line)
                }
                val bytes = rewrittenText.toByteArray(Charsets.UTF_8)
                responseHeaders["Content-Length"] = bytes.size.toString()
                responseHeaders["Access-Control-Allow-Origin"] = "*"
                responseHeaders["Access-Control-Allow-Methods"] = "GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH"
                responseHeaders["Access-Control-Allow-Headers"] = "*"
                responseHeaders["Access-Control-Allow-Credentials"] = "true"
                responseHeaders["Access-Control-Expose-Headers"] = "Content-Length, Content-Range, Accept-Ranges, Content-Type"
                responseHeaders["Accept-Ranges"] = "bytes"
                return WebResourceResponse(
                    "application/vnd.apple.mpegurl",
                    "UTF-8",
                    statusCode,
                    reasonPhrase,
                    LinkedHashMap(responseHeaders),
                    rewrittenText.byteInputStream()
                )
            }
            responseHeaders["Access-Control-Allow-Origin"] = "*"
            responseHeaders["Access-Control-Allow-Methods"] = "GET, POST, PUT, DELETE, HEAD, OPTIONS, PATCH"
            responseHeaders["Access-Control-Allow-Headers"] = "*"
            responseHeaders["Access-Control-Allow-Credentials"] = "true"
            responseHeaders["Access-Control-Expose-Headers"] = "Content-Length, Content-Range, Accept-Ranges, Content-Type"
            responseHeaders["Accept-Ranges"] = "bytes"
            return WebResourceResponse(
                mimeType, encoding, statusCode, reasonPhrase,
                LinkedHashMap(responseHeaders), dataStream
            )
        } catch (e: Exception) {
            Log.e("WebViewActivity", "fetchProxyResource failed for $requestedUrl: ${e.message}", e)
            return null
        }
    }

    private fun getActionBarHeight(): Int = getTopActionBarHeight()

    private fun handleExternalNavigation(uri: Uri?): Boolean {
        val u = uri ?: return false
        val scheme = u.scheme?.lowercase(Locale.ROOT) ?: return false

        return when (scheme) {
            "tel" -> launchExternalApp(Intent(Intent.ACTION_DIAL, u))
            "mailto" -> launchExternalApp(Intent(Intent.ACTION_SENDTO, u))
            "intent" -> handleIntentUrl(u.toString())
            "market" -> launchExternalApp(u, "com.android.vending")
            "data" -> {
                downloadDataUri(u.toString())
                true
            }
            "blob" -> {
                // Attempt to download blob URL directly
                androidApi.downloadBlobUrl(u.toString(), "export_${System.currentTimeMillis()}", "application/octet-stream")
                true
            }
            "http", "https" -> {
                val host = u.host?.lowercase(Locale.ROOT) ?: return false
                when {
                    host.contains("play.google.com") || host.contains("market.android.com") -> {
                        launchExternalApp(u, "com.android.vending")
                    }
                    else -> false
                }
            }

            else -> launchExternalApp(Intent(Intent.ACTION_VIEW, u))
        }
    }

    private fun onGeolocationPermissionResult(result: Map<String, @JvmSuppressWildcards Boolean>) {
        val callback = pendingGeolocationCallback ?: return
        val origin = pendingGeolocationOrigin
        pendingGeolocationCallback = null
        pendingGeolocationOrigin = null
        val granted = hasLocationPermission()
        callback.invoke(origin, granted, false)
    }

    // Resolves a matched URI attribute against the manifest URL and routes
    // cleartext targets through the proxy.
    private fun rewriteUriAttribute(url: URL, match: c_2): CharSequence {
        val rawTarget = match.a()[1] as String
        var absolute = try { URL(url, rawTarget).toString() } catch (ignore: Exception) { rawTarget }
        if (absolute.startsWith("http://")) {
            val encoded = URLEncoder.encode(absolute, "UTF-8")
            absolute = "https://appassets.androidplatform.net/__cleartext_proxy__/?url=$encoded"
        }
        return "URI=\"$absolute\""
    }

    // Rewrites a single line from an HLS manifest so segment/playlist URLs
    // reference the proxy; blank lines and tags without URI attributes are
    // returned unchanged.
    private fun rewriteProxyLine(url: URL, line: String): String {
        val trimmed = line.trim()
        if (trimmed.isEmpty()) return line
        if (!trimmed.startsWith("#")) {
            // It's probably a segment or nested playlist URI
            val absolute = try { URL(url, trimmed).toString() } catch (ignore: Exception) { trimmed }
            if (absolute.startsWith("http://")) {
                val encoded = URLEncoder.encode(absolute, "UTF-8")
                return "https://appassets.androidplatform.net/__cleartext_proxy__/?url=$encoded"
            }
            return absolute
        }
        // For tag lines, only rewrite URI attributes
        // — non-matching tags (#EXTINF etc.) pass through unchanged.
        if (!trimmed.contains("URI=\"")) return line
        var m: d_2? = e_2.a(e_2(), trimmed)
        if (m == null) return trimmed
        val sb = StringBuilder(trimmed.length)
        var lastEnd = 0
        while (m != null) {
            sb.append(trimmed, lastEnd, m.b().s)
            sb.append(rewriteUriAttribute(url, m))
            lastEnd = m.b().t + 1
            if (lastEnd >= trimmed.length) break
            val input = m.b
            m = m.a.let { matcher ->
                val nextStart = matcher.end() + if (matcher.end() == matcher.start()) 1 else 0
                if (nextStart <= input.length) {
                    val nextMatch = matcher.pattern().matcher(input)
                    if (nextMatch.find(nextStart)) d_2(nextMatch, input) else null
                } else null
            }
        }
        if (lastEnd < trimmed.length) sb.append(trimmed, lastEnd, trimmed.length)
        return sb.toString()
    }

}
