/*
 * Drives the activity's WebChromeClient the way the WebView engine would, and checks what the
 * client asks of Android and what it answers the page. The file chooser tests open the chooser
 * with choose(), give a result through answer(), and then read what the page's callback got from
 * received. The permission tests pass a Prompt, settle the runtime request with answerPermissions,
 * and check whether the prompt was granted or denied. The full-screen test shows a custom view and
 * then leaves full screen twice: once through back and once through onHideCustomView.
 */
package com.evdabex.config

import android.Manifest.permission.ACCESS_COARSE_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.Manifest.permission.CAMERA
import android.Manifest.permission.RECORD_AUDIO
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE
import android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE
import android.webkit.WebChromeClient
import android.webkit.WebChromeClient.FileChooserParams
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/** The WebView engine's part of the chooser answer, which Robolectric's WebView lacks (it has no provider). */
@Implements(FileChooserParams::class)
class EngineFileChooserParams {
    /**
     * Returns a one-element array with the result's data URI only when the result code is
     * RESULT_OK and the intent carries a URI. A cancel, a null intent or an intent without data
     * all give null.
     */
    companion object {
        @JvmStatic
        @Implementation
        fun parseResult(resultCode: Int, data: Intent?): Array<Uri>? =
            data?.data?.takeIf { resultCode == Activity.RESULT_OK }?.let { arrayOf(it) }
    }
}

/** File chooser, page permission prompts and full-screen video through WebViewChromeClient. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [EngineFileChooserParams::class])
class ChromeClientTest : BridgeTestBase() {
    /**
     * Lazy, so the client is read from the WebView on first use, after app and its WebView exist.
     */
    private val client by lazy { shadowOf(app.getWebView()).webChromeClient }
    /**
     * Each value the page's file callback received, in order. A null entry means the chooser ended
     * without a file.
     */
    private val received = mutableListOf<Array<Uri>?>()

    /**
     * Opens the chooser for an input that accepts the given MIME types; the no-argument call
     * passes none. It asserts that the client takes the request by returning true, and the page
     * callback appends to received.
     */
    private fun choose(vararg accept: String) {
        val params = object : FileChooserParams() {
            override fun getMode() = MODE_OPEN
            override fun getAcceptTypes() = arrayOf(*accept)
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = Intent()
        }
        assertTrue(client.onShowFileChooser(app.getWebView(), { received += it }, params))
    }

    /**
     * Returns the chooser's single extra initial intent (the camera entry), or null when there is
     * none. single() fails if there are two or more.
     */
    @Suppress("DEPRECATION")
    private fun cameraEntry(chooser: Intent): Intent? =
        chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)?.single() as Intent?

    @Test
    fun imageInputOffersCameraAndGetsThePickedUri() {
        choose("image/*")
        val picked = Uri.parse("content://com.example.docs/document/photo.jpg")
        // answer gets the result code and data for the pending chooser and returns the chooser
        // intent, so the same call both feeds the pick back and lets the next lines inspect the
        // chooser.
        val chooser = answer(Activity.RESULT_OK, Intent().setData(picked))
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        assertEquals("image/*", chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type)
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cameraEntry(chooser)!!.action)
        // The page gets the picked URI exactly once, as a one-element array.
        assertArrayEquals(arrayOf(picked), received.single())
    }

    @Test
    fun cameraEntryPhotoReachesTheInput() {
        // Even with no accept types the chooser carries a camera entry, and the test reads that
        // entry from the started activity before answering.
        choose()
        // EXTRA_OUTPUT is where the camera is told to write. The test writes its photo under
        // cacheDir, using this URI's last path segment as the file name.
        @Suppress("DEPRECATION")
        val out = cameraEntry(shadowOf(app).peekNextStartedActivityForResult().intent)!!
            .getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!
        // Writes bytes where the camera would, because a camera result carries no data intent.
        File(app.cacheDir, out.lastPathSegment!!).writeBytes(byteArrayOf(1, 2, 3))
        answer(Activity.RESULT_OK)
        // Although answer got no data, the page receives the camera's output URI.
        assertArrayEquals(arrayOf(out), received.single())
    }

    @Test
    fun pdfInputHasNoCameraAndCancelGivesNull() {
        choose("application/pdf")
        // A cancel still answers the page once, with null, so the file input is not left waiting.
        val chooser = answer(Activity.RESULT_CANCELED)
        assertNull(cameraEntry(chooser))
        assertEquals(1, received.size)
        assertNull(received.single())
    }

    /**
     * A page permission request for the given WebView resources. It records what grant() received,
     * or that deny() was called.
     */
    private class Prompt(vararg val asked: String) : PermissionRequest() {
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse("https://appassets.androidplatform.net/")
        override fun getResources() = arrayOf(*asked)
        override fun grant(resources: Array<String>) { granted = resources }
        override fun deny() { denied = true }
    }

    @Test
    fun mediaPromptFollowsTheRuntimePermissions() {
        val denied = Prompt(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        // Video and audio capture map to the CAMERA and RECORD_AUDIO runtime permissions. Denying
        // those denies the whole prompt and grants nothing.
        client.onPermissionRequest(denied)
        assertEquals(listOf(CAMERA, RECORD_AUDIO), answerPermissions(granted = false))
        assertTrue(denied.denied)
        assertNull(denied.granted)

        val allowed = Prompt(RESOURCE_VIDEO_CAPTURE, RESOURCE_AUDIO_CAPTURE)
        client.onPermissionRequest(allowed)
        // Once the runtime permissions are granted, the prompt is granted exactly the resources it
        // asked for.
        answerPermissions(granted = true)
        assertArrayEquals(allowed.asked, allowed.granted)

        val again = Prompt(RESOURCE_AUDIO_CAPTURE)
        // With RECORD_AUDIO already held, an audio prompt is granted at once, and nothing further
        // is started for a result.
        client.onPermissionRequest(again)
        assertArrayEquals(again.asked, again.granted)
        assertNull(shadowOf(app).peekNextStartedActivityForResult())
    }

    @Test
    fun geolocationPromptGetsTheRuntimeAnswer() {
        val answers = mutableListOf<Boolean>()
        // The callback gets the same origin with retain false, so the WebView keeps no answer
        // beyond this prompt.
        client.onGeolocationPermissionsShowPrompt("https://maps.example") { origin, allow, retain ->
            assertEquals("https://maps.example", origin)
            assertFalse(retain)
            answers += allow
        }
        assertEquals(listOf(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION), answerPermissions(granted = false))
        // Because the earlier denial was not retained, the second prompt asks the runtime again
        // and gets allow true once granted.
        client.onGeolocationPermissionsShowPrompt("https://maps.example") { _, allow, _ -> answers += allow }
        answerPermissions(granted = true)
        assertEquals(listOf(false, true), answers)
    }

    @Test
    fun fullScreenVideoCoversThePageUntilBackOrHide() {
        val root = app.findViewById<View>(R.id.root_layout)
        val content = app.findViewById<View>(R.id.main_content_container)
        val video = View(app)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }

        // Showing the video attaches it to the root layout and makes the page content INVISIBLE.
        client.onShowCustomView(video, callback)
        assertSame(root, video.parent)
        assertEquals(View.INVISIBLE, content.visibility)
        // Back while in full screen only leaves full screen. The view is detached, the content is
        // visible again, onCustomViewHidden runs once, and the activity does not finish.
        app.onBackPressedDispatcher.onBackPressed()
        assertNull(video.parent)
        assertEquals(View.VISIBLE, content.visibility)
        assertEquals(1, hidden)
        assertFalse(app.isFinishing)

        client.onShowCustomView(video, callback)
        // Hiding from the engine's side takes the same exit, so the callback count reaches 2.
        client.onHideCustomView()
        assertNull(video.parent)
        assertEquals(2, hidden)
    }
}
