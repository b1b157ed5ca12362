package com.evdabex.config

import android.net.Uri
import android.webkit.WebResourceRequest
import java.io.File

/** Test helpers: the assets Robolectric reads are a copy (target/test-assets) that tests may change. */
object TestApp {
    private val assets = File("target/test-assets/www")
    private val original = File("src/main/assets/www")

    /** Puts [json] in place of www/config.json until [reset]. */
    fun useConfig(json: String) = File(assets, "config.json").writeText(json)

    /** Adds a file to www/ until [reset]. */
    fun addAsset(name: String, bytes: ByteArray) = File(assets, name).writeBytes(bytes)

    /** Puts the app's own assets back. */
    fun reset() {
        assets.listFiles()?.filter { !File(original, it.name).exists() }?.forEach { it.delete() }
        original.copyRecursively(assets, overwrite = true)
    }
}

/** A request, as the WebView engine hands it to a client. */
class PageRequest(
    private val url: String,
    private val mainFrame: Boolean = true,
    private val method: String = "GET",
    private val headers: Map<String, String> = emptyMap(),
) : WebResourceRequest {
    override fun getUrl(): Uri = Uri.parse(url)
    override fun isForMainFrame() = mainFrame
    override fun isRedirect() = false
    override fun hasGesture() = false
    override fun getMethod() = method
    override fun getRequestHeaders() = headers
}
