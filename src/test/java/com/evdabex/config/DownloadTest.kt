/*
 * Exercises the activity's download paths and the name and parsing helpers they use. start()
 * launches the activity and registers a buffer for each of the first ten MediaStore Downloads
 * rows, so saved(name) can read back what a save wrote. result() polls the main looper until the
 * page gets its downloadResult event. http(s) downloads are checked through the DownloadManager
 * shadow, blob downloads through the script the activity evaluates, and PDFs through the started
 * activity. Popups are opened by calling onCreateWindow as the engine does.
 */
package com.evdabex.config

import android.app.DownloadManager
import android.content.Context
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageButton
import android.provider.MediaStore
import android.net.Uri
import java.io.ByteArrayOutputStream
import java.io.File
import org.json.JSONObject
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** Downloads and popups (with their downloads), and the rules downloads rest on: names, data-URI decoding, Content-Disposition. */
@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    /**
     * The public Downloads directory, where resolveDownloadName looks for names already in use.
     */
    private val downloads get() = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    /**
     * saved() pairs the i-th insert with written[i], which holds only while rows are numbered from
     * 1 in insert order. Ten buffers cover ten saves per test.
     */
    private val written = List(10) { ByteArrayOutputStream() }

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Starts the app. Under Robolectric downloads are saved through MediaStore: [written] gets the n-th file's bytes. */
    private fun start() = Robolectric.buildActivity(WebViewActivity::class.java).setup().get().also { a ->
        written.forEachIndexed { i, out ->
            shadowOf(a.contentResolver).registerOutputStream(Uri.withAppendedPath(MediaStore.Downloads.EXTERNAL_CONTENT_URI, "${i + 1}"), out)
        }
        // Idles so work posted during startup has run before the test acts.
        idle()
    }

    /** What was saved to Downloads as [name]. */
    private fun WebViewActivity.saved(name: String): String {
        val inserts = shadowOf(contentResolver).insertStatements
        // Takes the first insert with that display name, so a later save under the same name is
        // not the one found.
        val i = inserts.indexOfFirst { it.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME) == name }
        assertTrue("$name not saved", i >= 0)
        // Also checks that the row was filed under the Downloads relative path.
        assertEquals(Environment.DIRECTORY_DOWNLOADS, inserts[i].contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        return written[i].toString(Charsets.UTF_8)
    }

    /** Runs [download], then the main looper until the page has its downloadResult event (saving runs on its own thread). */
    private fun WebViewActivity.result(download: () -> Unit): JSONObject {
        val web = getWebView()
        // Overwrites lastEvaluatedJavascript with an empty script, so an earlier downloadResult is
        // not taken for this one.
        web.evaluateJavascript("", null)
        download()
        // Gives up after 10 s of wall time. Sleeping between idles lets the saving thread finish
        // and post its result.
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            idle()
            val js = shadowOf(web).lastEvaluatedJavascript
            // The event detail is cut from the script between "detail: " and the last " }", so
            // this depends on the script's exact layout.
            if (js.contains("\"downloadResult\"")) return JSONObject(js.substringAfter("detail: ").substringBeforeLast(" }"))
            Thread.sleep(20)
        }
        throw AssertionError("no downloadResult event")
    }

    // Downloads: http(s) through DownloadManager, data: saved to Downloads, blob: read in the page and saved, PDFs to the viewer.
    @Test
    fun downloadsFromThePage() {
        val a = start()
        val web = a.getWebView()
        val listener = shadowOf(web).downloadListener
        val dm = shadowOf(a.getSystemService(Context.DOWNLOAD_SERVICE) as DownloadManager)

        // An https URL goes to DownloadManager. The name comes from Content-Disposition with ':'
        // replaced ("Q1: report.csv" becomes "Q1_ report.csv"), the page's User-Agent is sent, and
        // the destination is public Downloads.
        listener.onDownloadStart("https://example.com/get?id=7", "TestUA", "attachment; filename=\"Q1: report.csv\"", "text/csv", 10)
        assertEquals(1, dm.requestCount)
        val request = shadowOf(dm.getRequest(0))
        assertEquals(listOf("Q1_ report.csv", "https://example.com/get?id=7"), listOf(request.title, request.uri.toString()))
        assertTrue(request.requestHeaders.any { it.first == "User-Agent" && it.second == "TestUA" })
        assertEquals(File(downloads, "Q1_ report.csv").path, request.destination.path)
        assertEquals(a.getString(R.string.download_started), ShadowToast.getTextOfLatestToast())

        // A data: URI is decoded and saved through MediaStore, and the page gets a success event
        // naming the file.
        val saved = a.result { listener.onDownloadStart("data:text/plain;base64,aGVsbG8=", "TestUA", "attachment; filename=\"hello.txt\"", "text/plain", 5) }
        assertEquals("{\"fileName\":\"hello.txt\",\"success\":true}", saved.toString())
        assertEquals("hello", a.saved("hello.txt"))

        // A blob: URL is readable only inside its page, so the client evaluates script that names
        // the AndroidAPI bridge and the blob's URL.
        listener.onDownloadStart("blob:https://example.com/9f2c", "TestUA", null, "text/csv", 3)
        idle()
        val js = shadowOf(web).lastEvaluatedJavascript
        assertTrue(js, js.contains("window[\"AndroidAPI\"]") && js.contains(JSONObject.quote("blob:https://example.com/9f2c")))
        // The page hands the blob's content back as a data URL.
        val blob = a.result { a.androidApi.onBlobDownloaded("data:text/csv;base64,YSxi", "table", "text/csv") }
        assertEquals("table.csv", blob.getString("fileName"))
        assertEquals("a,b", a.saved("table.csv"))

        listener.onDownloadStart("https://example.com/docs/manual.pdf", "TestUA", null, "application/pdf", 100)
        assertEquals(listOf(PdfActivity::class.java.name, "https://example.com/docs/manual.pdf"),
            shadowOf(a).nextStartedActivity.let { listOf(it.component?.className, it.dataString) })
        // The PDF opened PdfActivity with its URL instead of queuing a download, so requestCount
        // is still 1.
        assertEquals(1, dm.requestCount)
    }

    // Rule: download names are safe, get the extension of their type, and never replace a file in Downloads.
    @Test
    fun downloadNames() {
        start()
        // Only the last path segment is kept, and ':' and '?' become '_'.
        assertEquals("b_c_.txt", resolveDownloadName("../a/b:c?.txt", "text/plain"))
        assertEquals("report.pdf", resolveDownloadName("report", "application/pdf"))
        // Parameters after ';' in the type are ignored, and the dot in "v1.2" is not taken for an
        // extension.
        assertEquals("v1.2 notes.txt", resolveDownloadName("v1.2 notes", "text/plain; charset=utf-8"))
        // An unknown type adds no extension.
        assertEquals("data", resolveDownloadName("data", "application/x-unknown"))
        // A name made only of spaces and dots becomes export_ plus digits, with the type's
        // extension.
        assertTrue(resolveDownloadName(" ..", "image/png").matches(Regex("export_\\d+\\.png")))
        // Long names are cut to 120 characters before the extension.
        assertEquals("x".repeat(120) + ".zip", resolveDownloadName("x".repeat(200), "application/zip"))
        downloads.mkdirs()
        File(downloads, "report.pdf").writeText("1")
        // A taken name gets " (n)" before its extension, counting up past copies that already
        // exist, whether or not the input had the extension.
        assertEquals("report (1).pdf", resolveDownloadName("report.pdf", "application/pdf"))
        File(downloads, "report (1).pdf").writeText("2")
        assertEquals("report (2).pdf", resolveDownloadName("report", "application/pdf"))
    }

    // Rule: data URIs from the page: base64 (with line breaks) and percent-encoded text; bad ones are reported.
    @Test
    fun dataUriDecoding() {
        val a = start()
        val api = a.androidApi
        // Line breaks and spaces inside base64 are skipped, and with an empty type the name
        // b64.bin is used as given.
        a.result { api.downloadDataUri("data:application/octet-stream;base64,aGVs\nbG8g\r\nd29y bGQ=", "b64.bin", "") }
        assertEquals("hello world", a.saved("b64.bin"))
        // Non-base64 data is percent-decoded as UTF-8, and text/plain adds .txt.
        a.result { api.downloadDataUri("data:text/plain;charset=utf-8,caf%C3%A9%20%E2%9C%93", "text", "text/plain") }
        assertEquals("café ✓", a.saved("text.txt"))
        // A data URI without a type takes the type the page gives.
        a.result { api.downloadDataUri("data:;base64,e30=", "empty", "application/json") }
        assertEquals("{}", a.saved("empty.json"))

        // No comma gives invalid_data_uri and an empty payload gives empty_data. Malformed base64
        // also fails, but its error text is not checked.
        for ((uri, error) in listOf(
            "data:text/plain;base64" to "invalid_data_uri",
            "data:text/plain," to "empty_data",
            "data:text/plain;base64,aGVsb" to null,
        )) {
            val failed = a.result { api.downloadDataUri(uri, "bad.txt", "text/plain") }
            assertEquals(false, failed.getBoolean("success"))
            if (error != null) assertEquals(error, failed.getString("error"))
        }
        // Only the three good URIs reached MediaStore; failed ones insert no row.
        assertEquals(3, shadowOf(a.contentResolver).insertStatements.size)
    }

    // Rule: file names from Content-Disposition: filename*= first, then quoted or bare filename=.
    @Test
    fun contentDispositionNames() {
        // filename*= is percent-decoded as UTF-8, and '+' stays literal.
        assertEquals("naïve file+1.txt", "attachment; filename*=UTF-8''na%C3%AFve%20file+1.txt".contentDispositionFileName())
        // filename*= wins even when filename= comes first, and the charset name matches in any
        // case.
        assertEquals("real.txt", "attachment; filename=\"fallback.txt\"; filename*=utf-8''real.txt".contentDispositionFileName())
        // Backslash escapes inside quotes are undone, and a ';' inside quotes does not end the
        // name.
        assertEquals("a \"b\"; c.txt", "attachment; filename=\"a \\\"b\\\"; c.txt\"".contentDispositionFileName())
        // Parameter names match in any case, and a bare value ends at ';'.
        assertEquals("plain.txt", "attachment; FILENAME=plain.txt; size=3".contentDispositionFileName())
        assertNull("inline".contentDispositionFileName())
        assertNull(null.contentDispositionFileName())
        // An empty quoted name counts as no name.
        assertNull("attachment; filename=\"\"".contentDispositionFileName())
    }

    // Popups: a popup opened by a user gesture gets an overlay WebView with a close button; its downloads work.
    @Test
    fun popupOverlayCloseAndDownload() {
        val a = start()
        val web = a.getWebView()
        // Calls onCreateWindow as the engine does, with a transport message. The popup WebView is
        // read only when the client accepted the window.
        fun open(gesture: Boolean): WebView? {
            val transport = web.WebViewTransport()
            val msg = Message.obtain(Handler(Looper.getMainLooper()), 0, transport)
            val opened = shadowOf(web).webChromeClient.onCreateWindow(web, false, gesture, msg)
            return transport.webView.takeIf { opened }
        }
        // Without a user gesture no window opens and no popup is kept.
        assertNull(open(gesture = false) ?: a.popupWebView)
        val popup = open(gesture = true)!!
        assertSame(popup, a.popupWebView)
        // The popup sits inside an overlay FrameLayout that is added to the root layout.
        val overlay = popup.parent as FrameLayout
        assertSame(a.findViewById<FrameLayout>(R.id.root_layout), overlay.parent)

        // The popup gets its own download bridge, registered under PopupDownloadBridge.NAME.
        val bridge = shadowOf(popup).getJavascriptInterface(PopupDownloadBridge.NAME) as PopupDownloadBridge
        bridge.downloadBlobUrl("blob:https://example.com/42", "notes.txt", "text/plain")
        idle()
        val js = shadowOf(popup).lastEvaluatedJavascript
        assertTrue(js.contains("window[\"HtmlToApkDownloads\"]") && js.contains(JSONObject.quote("blob:https://example.com/42")))
        // The popup page hands the blob's content back through the same bridge.
        assertTrue(a.result { bridge.onBlobDownloaded("data:text/plain;base64,aGVsbG8=", "notes.txt", "text/plain") }.getBoolean("success"))
        assertEquals("hello", a.saved("notes.txt"))

        (0 until overlay.childCount).map { overlay.getChildAt(it) }.filterIsInstance<ImageButton>().single().performClick()
        assertNull(a.popupWebView)
        assertNull(overlay.parent)
        assertTrue(shadowOf(popup).wasDestroyCalled())
    }
}
