package com.evdabex.config

import android.app.Activity
import android.app.Application
import android.net.Uri
import android.os.Bundle
import android.webkit.WebResourceRequest
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.robolectric.RuntimeEnvironment

/**
 * Test helpers. Robolectric reads the assets from the resource apk; files given here are laid over `www/` for the
 * rest of the test.
 */
object TestApp {
    /** Puts [json] in place of www/config.json. */
    fun useConfig(json: String) = addAsset("config.json", json.toByteArray())

    /** Adds a file to www/ (or replaces one). */
    fun addAsset(name: String, bytes: ByteArray) {
        val zip = File.createTempFile("assets", ".zip").apply { deleteOnExit() }
        ZipOutputStream(zip.outputStream()).use { it.putNextEntry(ZipEntry("assets/www/$name")); it.write(bytes) }
        val app = RuntimeEnvironment.getApplication()
        // The activity reads the config from its base context while attaching, then from its own assets.
        app.assets.addAssetPath(zip.path)
        app.registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityPreCreated(activity: Activity, state: Bundle?) {
                activity.assets.addAssetPath(zip.path)
            }
            override fun onActivityCreated(activity: Activity, state: Bundle?) {}
            override fun onActivityStarted(activity: Activity) {}
            override fun onActivityResumed(activity: Activity) {}
            override fun onActivityPaused(activity: Activity) {}
            override fun onActivityStopped(activity: Activity) {}
            override fun onActivitySaveInstanceState(activity: Activity, state: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {}
        })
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
