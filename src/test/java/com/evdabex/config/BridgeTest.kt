/*
 * Tests AndroidAPI bridge calls that go out to other apps or the system and come back: picking and
 * creating files, runtime permissions, camera capture and preview, printing, downloads, and
 * permissions requested at launch. BridgeTestBase starts one activity per test on first use and
 * plays the other side. answer and answerPermissions complete the pending startActivityForResult
 * intent, and awaitEvent pumps the main looper until the page receives the expected CustomEvent.
 * Each test calls a bridge method with a request id, answers what was launched, then waits for the
 * event carrying that id.
 */
package com.evdabex.config

import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager.PERMISSION_DENIED
import android.content.pm.PackageManager.PERMISSION_GRANTED
import android.graphics.Bitmap
import android.net.Uri
import android.os.Looper
import android.print.IPrintManager
import android.print.PrintJob
import android.print.PrintJobInfo
import android.print.PrintManager
import android.provider.MediaStore
import androidx.core.content.FileProvider
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

/** The started app and the ways the tests answer it as the page, the system and other apps would. */
abstract class BridgeTestBase {
    /**
     * Lazy, so a test can set its config before the first access starts the activity; the
     * launch-permission test relies on this.
     */
    protected val app by lazy {
        // FileProvider keeps each authority's roots for the process; every Robolectric test has new app folders.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // One activity for the test, already resumed, with its posted start-up work run.
        Robolectric.buildActivity(WebViewActivity::class.java).setup().get().also { shadowOf(Looper.getMainLooper()).idle() }
    }

    /** Runs the main looper (results come from worker threads) until the page gets event [name] with [match] in it. */
    protected fun awaitEvent(name: String, match: String = ""): JSONObject {
        val web = shadowOf(app.getWebView())
        // Up to 400 rounds of 50 ms looper time and 10 ms real sleep, about 20 s on the looper
        // clock. Only the latest script is checked, so the event must be the last one evaluated
        // when a round ends.
        repeat(400) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            val js = web.lastEvaluatedJavascript.orEmpty()
            if (js.startsWith("window.dispatchEvent(new CustomEvent(\"$name\"") && match in js) {
                // Keeps the text between "detail: " and the final " }));", which is the JSON
                // detail.
                return JSONObject(js.substringAfter("detail: ").substringBeforeLast(" }));"))
            }
            Thread.sleep(10)
        }
        throw AssertionError("no $name event; last script: ${web.lastEvaluatedJavascript}")
    }

    /** Answers the intent the app launched for a result, as the other app would; returns that intent. */
    protected fun answer(resultCode: Int, data: Intent? = null): Intent {
        // Takes the pending intent off the queue, so the next call sees the next launch.
        val started = shadowOf(app).nextStartedActivityForResult.intent
        shadowOf(app).receiveResult(started, resultCode, data)
        return started
    }

    /** Answers the runtime permission dialog the app started, as the system would; returns what it asked for. */
    protected fun answerPermissions(granted: Boolean): List<String> {
        val dialog = shadowOf(app).nextStartedActivityForResult.intent
        // The standard extra the permission request intent carries with the asked names.
        val names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!
        if (granted) shadowOf(app.application).grantPermissions(*names) else shadowOf(app.application).denyPermissions(*names)
        // One result for each name, all granted or all denied.
        val results = IntArray(names.size) { if (granted) PERMISSION_GRANTED else PERMISSION_DENIED }
        shadowOf(app).receiveResult(
            dialog, Activity.RESULT_OK,
            Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results),
        )
        shadowOf(Looper.getMainLooper()).idle()
        return names.toList()
    }
}

/** The page bridge `AndroidAPI`, called as the page would, and printing. */
@RunWith(RobolectricTestRunner::class)
class BridgeTest : BridgeTestBase() {
    private val api by lazy { shadowOf(app.getWebView()).getJavascriptInterface("AndroidAPI") as AndroidAPI }

    @Test
    fun pickFileSendsTheBytesAndCancelReportsFailure() {
        // The picked document holds "hello", which Base64 encodes as aGVsbG8=.
        val doc = Uri.parse("content://com.example.docs/document/7")
        shadowOf(app.contentResolver).registerInputStream(doc, ByteArrayInputStream("hello".toByteArray()))
        api.pickFile("text/plain", "p1")
        val asked = answer(Activity.RESULT_OK, Intent().setData(doc))
        assertEquals(Intent.ACTION_GET_CONTENT, asked.action)
        assertEquals("text/plain", asked.type)
        // Matching on the quoted id makes sure this event belongs to this request.
        val picked = awaitEvent("filePicked", "\"p1\"")
        assertTrue(picked.getBoolean("success"))
        assertEquals("aGVsbG8=", picked.getString("data"))

        api.pickFile("*/*", "p2")
        answer(Activity.RESULT_CANCELED)
        val cancelled = awaitEvent("filePicked", "\"p2\"")
        assertFalse(cancelled.getBoolean("success"))
        assertEquals("cancelled", cancelled.getString("error"))
    }

    @Test
    fun createFileWritesTheContent() {
        val target = Uri.parse("content://com.example.docs/document/notes.txt")
        val written = ByteArrayOutputStream()
        // Whatever the app writes to the target URI ends up in written.
        shadowOf(app.contentResolver).registerOutputStream(target, written)
        // The non-ASCII é checks that the content is written as UTF-8.
        api.createFile("notes.txt", "text/plain", "héllo", "w1")
        val asked = answer(Activity.RESULT_OK, Intent().setData(target))
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, asked.action)
        assertEquals("notes.txt", asked.getStringExtra(Intent.EXTRA_TITLE))
        val result = awaitEvent("fileWritten", "\"w1\"")
        assertTrue(result.getBoolean("success"))
        assertEquals(target.toString(), result.getString("uri"))
        assertEquals("héllo", written.toString("UTF-8"))
    }

    @Test
    fun permissionRequestsReportGrantedAndDenied() {
        api.requestPermission(CAMERA, "r1")
        assertEquals(listOf(CAMERA), answerPermissions(granted = true))
        val granted = awaitEvent("permissionResult", "\"r1\"")
        assertEquals(CAMERA, granted.getString("permission"))
        assertTrue(granted.getBoolean("granted"))

        api.requestPermission(RECORD_AUDIO, "r2")
        answerPermissions(granted = false)
        assertFalse(awaitEvent("permissionResult", "\"r2\"").getBoolean("granted"))

        // The page passes a JSON array of names and gets back a results object keyed by
        // permission.
        api.requestPermissions("""["$CAMERA","$RECORD_AUDIO"]""", "r3")
        assertEquals(listOf(CAMERA, RECORD_AUDIO), answerPermissions(granted = false))
        val results = awaitEvent("permissionsResult", "\"r3\"").getJSONObject("results")
        assertFalse(results.getBoolean(CAMERA))
        assertFalse(results.getBoolean(RECORD_AUDIO))
    }

    /** The camera app's answer: writes a JPEG into the EXTRA_OUTPUT file (or nothing) and reports [resultCode]. */
    private fun cameraAppAnswers(resultCode: Int, writePhoto: Boolean) {
        // Peek leaves the intent in the queue for answer to take.
        val capture = shadowOf(app).peekNextStartedActivityForResult().intent
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.action)
        @Suppress("DEPRECATION")
        val out = capture.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // The photo file is written directly in cacheDir under the URI's last segment.
        if (writePhoto) File(app.cacheDir, out.lastPathSegment!!).outputStream().use {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, it)
        }
        answer(resultCode)
    }

    @Test
    fun backCameraPhotoComesBackAsDataUrl() {
        // With false, the photo is taken by the system camera app after a CAMERA permission
        // request.
        api.capturePhoto("c1", false)
        assertEquals(listOf(CAMERA), answerPermissions(granted = true))
        cameraAppAnswers(Activity.RESULT_OK, writePhoto = true)
        val photo = awaitEvent("cameraResult", "\"c1\"")
        assertTrue(photo.toString(), photo.getBoolean("success"))
        // The photo comes back as a JPEG data URL with only Base64 characters after the prefix.
        assertTrue(photo.getString("data").matches(Regex("data:image/jpeg;base64,[A-Za-z0-9+/=]+")))
    }

    @Test
    fun photoFailuresAreReported() {
        api.capturePhoto("c1", false)
        answerPermissions(granted = false)
        assertEquals("permission_denied", awaitEvent("cameraResult", "\"c1\"").getString("error"))

        shadowOf(app.application).grantPermissions(CAMERA)
        api.capturePhoto("c2", false)
        cameraAppAnswers(Activity.RESULT_CANCELED, writePhoto = false)
        assertEquals("cancelled", awaitEvent("cameraResult", "\"c2\"").getString("error"))

        api.capturePhoto("c3", false)
        // A RESULT_OK with no written file is reported as capture_file_missing.
        cameraAppAnswers(Activity.RESULT_OK, writePhoto = false)
        assertEquals("capture_file_missing", awaitEvent("cameraResult", "\"c3\"").getString("error"))
    }

    @Test
    fun cameraXPathsEndInTheirErrorReports() {
        // Without the camera permission the preview fails at once with permission_denied.
        api.startCameraPreview("back")
        assertEquals("permission_denied", awaitEvent("cameraPreviewResult").getString("error"))

        shadowOf(app.application).grantPermissions(CAMERA)
        // The front camera path cannot get a camera under Robolectric; any non-empty error passes.
        api.capturePhoto("f1", true)
        val front = awaitEvent("cameraResult", "\"f1\"")
        assertFalse(front.getBoolean("success"))
        assertTrue(front.optString("error").isNotEmpty())

        api.startCameraPreview("user")
        val preview = awaitEvent("cameraPreviewResult", "\"user\"")
        assertFalse(preview.getBoolean("success"))
        // Either error is accepted, depending on where the preview start fails.
        assertTrue(preview.getString("error") in listOf("preview_failed", "device_unavailable"))
    }

    @Test
    fun printPageNeedsALoadedPageAndOneJobAtATime() {
        // Before any page has finished, print is refused and the same toast as a failed launch is
        // shown.
        assertEquals("page_not_ready", api.printPage())
        assertEquals(app.getString(R.string.print_launch_failed), ShadowToast.getTextOfLatestToast())

        val web = app.getWebView()
        // Marks a page as finished so that printing gets past the page check.
        shadowOf(web).webViewClient.onPageFinished(web, "https://appassets.androidplatform.net/assets/www/index.html")
        ShadowToast.reset()
        // Robolectric has no print service and its WebView gives no print adapter: the launch fails and says so.
        assertEquals("launch_failed", api.printPage())
        assertEquals(app.getString(R.string.print_launch_failed), ShadowToast.getTextOfLatestToast())

        // A job the print dialog still holds (as PrintManager.print returns it) blocks a second print.
        val info = PrintJobInfo().apply { state = PrintJobInfo.STATE_QUEUED }
        val service = Proxy.newProxyInstance(IPrintManager::class.java.classLoader, arrayOf(IPrintManager::class.java)) { _, m, _ ->
            info.takeIf { m.name == "getPrintJobInfo" }
        } as IPrintManager
        // PrintJob has no public constructor, so it is built by reflection around info and a
        // PrintManager using that service.
        val job = PrintJob::class.java.getDeclaredConstructor(PrintJobInfo::class.java, PrintManager::class.java)
            .apply { isAccessible = true }.newInstance(info, PrintManager(app, service, 0, 0))
        // Puts the job in the activity's activePrintJob field, as a started print would.
        WebViewActivity::class.java.getDeclaredField("activePrintJob").apply { isAccessible = true }.set(app, job)
        assertEquals("print_in_progress", api.printPage())
        assertEquals(app.getString(R.string.print_in_progress), ShadowToast.getTextOfLatestToast())
        // A completed job no longer blocks, so the call falls through to the failed launch.
        info.state = PrintJobInfo.STATE_COMPLETED
        assertEquals("launch_failed", api.printPage())
    }

    @Test
    fun bridgeDownloadsSaveDataAndReportBlobErrors() {
        // The data URI holds "hello"; success is reported under the file name.
        api.downloadDataUri("data:text/plain;base64,aGVsbG8=", "note.txt", "text/plain")
        assertTrue(awaitEvent("downloadResult", "\"note.txt\"").getBoolean("success"))

        // A blob URL is read inside the page: the activity evaluates a script that names the blob
        // URL and calls AndroidAPI back.
        api.downloadBlobUrl("blob:https://appassets.androidplatform.net/42", "a.bin", "")
        shadowOf(Looper.getMainLooper()).idle()
        val script = shadowOf(app.getWebView()).lastEvaluatedJavascript
        assertTrue(script.contains(JSONObject.quote("blob:https://appassets.androidplatform.net/42")) && script.contains("\"AndroidAPI\""))

        // The page reports a failed blob fetch, and the activity passes it on as a failed
        // downloadResult.
        api.onBlobDownloadError("blob_fetch_failed")
        assertEquals("blob_fetch_failed", awaitEvent("downloadResult").getString("error"))
    }

    @Test
    fun configPermissionsAreAskedAtLaunchOnceEachAndOnlyRuntimeOnes() {
        // The list repeats CAMERA and includes INTERNET; only one request is expected, with CAMERA
        // and RECORD_AUDIO once each.
        TestApp.useConfig("""{"mode":"local","permissions":["$CAMERA","$RECORD_AUDIO","$CAMERA","android.permission.INTERNET"]}""")
        // Reading app here is what starts the activity, after the config above is in place.
        assertEquals(listOf(CAMERA, RECORD_AUDIO), answerPermissions(granted = true))
    }
}
