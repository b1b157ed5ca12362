package com.evdabex.config

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.media.ExifInterface
import android.net.Uri
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.webkit.MimeTypeMap
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.activity.result.contract.ActivityResultContracts
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.URLDecoder
import kotlin.concurrent.thread
import kotlin.math.max
import org.json.JSONObject

@SuppressLint("SetJavaScriptEnabled")
class WebViewActivity : ComponentActivity() {

    private lateinit var webView: WebView
    private lateinit var androidApi: AndroidAPI

    private var launchDeepLink: String? = null

    private var fileChooserCallback: ValueCallback<Array<Uri>>? = null

    private var cameraPhotoUri: Uri? = null
    private var cameraPhotoPath: String? = null

    private val fileChooserLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
    ) { result ->
        val callback = fileChooserCallback
        // The callback is cleared before use so it is answered only once. WebView needs exactly
        // one onReceiveValue per chooser request, or later file inputs stop opening.
        fileChooserCallback = null
        // There is no pending chooser request, so any leftover camera file or entry is discarded.
        if (callback == null) { cleanupCameraPhoto(); return@registerForActivityResult }
        if (result.resultCode != Activity.RESULT_OK) {
            // A null result tells WebView the chooser was cancelled. The camera entry inserted for
            // this request is then removed so no empty photo is left behind.
            callback.onReceiveValue(null)
            val photoUri = cameraPhotoUri
            if (photoUri != null) {
                runCatching { contentResolver.delete(photoUri, null, null) }
                cameraPhotoUri = null
                cameraPhotoPath = null
            }
            return@registerForActivityResult
        }
        val data = result.data
        // parseResult returns null when the camera app sends no data Intent, so the pre-created
        // camera photo URI is used instead. With neither, an empty array is delivered.
        val uris = WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
        val finalUris = if (uris.isNullOrEmpty()) {
            listOfNotNull(cameraPhotoUri).toTypedArray()
        } else {
            uris
        }
        callback.onReceiveValue(finalUris)
    }

    private val permissionLauncher = registerForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { isGranted ->
        runOnUiThread {
            androidApi.onPermissionResult("camera", isGranted)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        webView = findViewById(R.id.webView)
        // The link is only stored here. It is pushed to the page in onNewIntent, once index.html
        // is already loaded.
        launchDeepLink = BridgeUtils.extractDeepLinkFromIntent(intent)
        setupWebView()
        webView.loadUrl("file:///android_asset/index.html")
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        launchDeepLink = BridgeUtils.extractDeepLinkFromIntent(intent)
        emitDeepLink()
    }

    fun getWebView(): WebView = webView

    // --- Deep link ---
    private fun emitDeepLink() {
        val url = launchDeepLink ?: return
        // JSONObject.quote turns the URL into an escaped JS string literal. The && guard keeps the
        // call harmless when the page hasn't defined onDeepLink.
        val js = "window.onDeepLink && window.onDeepLink(${JSONObject.quote(url)})"
        getWebView().evaluateJavascript(js, null)
    }

    private fun cleanupCameraPhoto() {
        val path = cameraPhotoPath
        if (!path.isNullOrEmpty()) {
            runCatching { File(path).delete() }
            cameraPhotoPath = null
        }
        val uri = cameraPhotoUri
        if (uri != null) {
            runCatching { contentResolver.delete(uri, null, null) }
            cameraPhotoUri = null
        }
    }

    // ===================================================================
    // Camera Photo Processing
    // ===================================================================

    /**
     * Encode the captured photo as base64 data URL.
     * Runs on a background thread to avoid blocking the UI.
     */
    private fun encodeAndDeliverPhoto(filePath: String, resultId: String) {
            val photoFile = java.io.File(filePath)
            if (!photoFile.exists()) {
                runOnUiThread { androidApi.onCameraResult(resultId, false, null, "file_not_found") }
                return
            }
        deliverPhotoFile(photoFile, resultId)
    }

    /**
     * Encode the captured photo file as a base64 data URL on a background thread
     * and deliver it to the WebView. Deletes the temp file after encoding.
     */
    private fun deliverPhotoFile(photoFile: File, resultId: String) {
        thread {
            try {
                // Decode with in-sample size to avoid OOM on large photos
                val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
                BitmapFactory.decodeFile(photoFile.absolutePath, opts)

                val maxDimension = 1600
                var inSampleSize = 1
                val width = opts.outWidth
                val height = opts.outHeight
                if (width > maxDimension || height > maxDimension) {
                    val shift = max(width, height).coerceAtLeast(1)
                    // Halve until the longer side fits within maxDimension. For example, a
                    // 4000x3000 photo gives 4000 (at 1), 2000 (at 2), then 1000 (at 4). It decodes
                    // at about 1000x750.
                    while (shift / inSampleSize > maxDimension) {
                        inSampleSize *= 2
                    }
                }

                val decodeOpts = BitmapFactory.Options().apply {
                    this.inSampleSize = inSampleSize
                    // RGB_565 uses half the memory of ARGB_8888 and drops alpha, which the JPEG
                    // output can't carry anyway.
                    inPreferredConfig = Bitmap.Config.RGB_565
                }
                var bitmap = BitmapFactory.decodeFile(photoFile.absolutePath, decodeOpts)

                // Rotate based on EXIF orientation
                try {
                    val exif = ExifInterface(photoFile.absolutePath)
                    val rotation = exif.getAttributeInt(
                        ExifInterface.TAG_ORIENTATION,
                        ExifInterface.ORIENTATION_NORMAL
                    )
                    val matrix = Matrix()
                    when (rotation) {
                        ExifInterface.ORIENTATION_ROTATE_90 -> matrix.postRotate(90f)
                        ExifInterface.ORIENTATION_ROTATE_180 -> matrix.postRotate(180f)
                        ExifInterface.ORIENTATION_ROTATE_270 -> matrix.postRotate(270f)
                    }
                    if (bitmap != null && !matrix.isIdentity) {
                        val rotated = Bitmap.createBitmap(
                            bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true
                        )
                        // createBitmap can return the source instance, and recycling it would
                        // destroy the result.
                        if (rotated != bitmap) {
                            bitmap.recycle()
                            bitmap = rotated
                        }
                    }
                } catch (e: Throwable) {
                    // EXIF not available — continue without rotation
                }

                val stream = ByteArrayOutputStream()
                // If decoding returned null, nothing is written. The empty byte array then takes
                // the encode_failed path below.
                bitmap?.compress(Bitmap.CompressFormat.JPEG, 80, stream)
                bitmap?.recycle()
                val bytes = stream.toByteArray()

                if (bytes.isEmpty()) {
                    try { photoFile.delete() } catch (e: Throwable) {}
                    runOnUiThread { androidApi.onCameraResult(resultId, false, null, "encode_failed") }
                    return@thread
                }

                val base64 = Base64.encodeToString(bytes, Base64.NO_WRAP)

                // Clean up temp file immediately after encoding
                try { photoFile.delete() } catch (e: Throwable) {}

                // Bridge callbacks are posted to the UI thread because this block runs on a worker
                // thread. The temp file has already been deleted on every path that reaches a
                // result.
                runOnUiThread { androidApi.onCameraResult(resultId, true, "data:image/jpeg;base64,$base64") }
            } catch (e: Throwable) {
                android.util.Log.e("WebViewActivity", "Error processing captured photo", e)
                try { photoFile.delete() } catch (e2: Throwable) {}
                runOnUiThread { androidApi.onCameraResult(resultId, false, null, e.message ?: "decode_failed") }
            }
        }
    }

    // --- Download ---

    fun downloadDataUri(dataUri: String, filename: String? = null, contentDisposition: String? = null) {
        thread {
            try {
                val commaIndex = dataUri.indexOf(',')
                if (commaIndex == -1) {
                    androidApi.onDownloadResult("", false, "invalid_data_uri")
                    return@thread
                }

                val meta = dataUri.substring(0, commaIndex)
                val payload = dataUri.substring(commaIndex + 1)
                val isBase64 = meta.contains(";base64", ignoreCase = true)
                var mime = meta.removePrefix("data:").substringBefore(';').trim()
                if (mime.isBlank()) mime = filename?.takeIf { it.isNotBlank() } ?: "application/octet-stream"

                // Decode data in background thread
                val data = if (isBase64) {
                    // Whitespace is trimmed first. DEFAULT also accepts line breaks inside the
                    // payload.
                    Base64.decode(payload.trim(), Base64.DEFAULT)
                } else {
                    try {
                        // Non-base64 payloads are percent-encoded text, and URLDecoder also turns
                        // '+' into a space. On a malformed escape, the raw text is saved as-is.
                        val decoded = java.net.URLDecoder.decode(payload, "UTF-8")
                        decoded.toByteArray(Charsets.UTF_8)
                    } catch (e: Exception) {
                        payload.toByteArray(Charsets.UTF_8)
                    }
                }

                if (data.isEmpty()) {
                    androidApi.onDownloadResult("", false, "empty_data")
                    return@thread
                }

                val ext = extensionForMime(mime) ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "bin"

                // Determine filename from available sources
                var candidate: String? = null
                if (contentDisposition != null) {
                    val content = contentDisposition.trim()
                    candidate = when {
                        content.contains("filename=", ignoreCase = true) ->
                            content.substringAfter("filename=", content).trim('"', ' ', ';')
                        // A bare attachment header carries no name, so the URL-based guess is used
                        // instead.
                        content.startsWith("attachment", ignoreCase = true) -> null
                        content.contains(".") -> content.trim('"', ' ')
                        else -> "$content.$ext"
                    }
                }
                val fallback = URLUtil.guessFileName(dataUri, contentDisposition, mime)
                val safeCandidate = candidate ?: fallback
                val base = if (candidate.isNullOrBlank()) {
                    // guessFileName's generic downloadfile.bin and names built from the data URI
                    // header are rejected in favour of a timestamped export name.
                    if (!safeCandidate.isBlank() && safeCandidate != "downloadfile.bin" && !safeCandidate.contains(";base64")) {
                        safeCandidate
                    } else {
                        "export_${System.currentTimeMillis()}.$ext"
                    }
                } else {
                    candidate
                }

                saveBytesToDownloads(data, resolveDownloadName(base, mime), mime)
            } catch (e: Exception) {
                android.util.Log.e("WebViewActivity", "Data URI download failed", e)
                androidApi.onDownloadResult("", false, e.message ?: "download_failed")
            }
        }
    }

}
