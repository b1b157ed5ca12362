/*
 * Helpers named by WebViewActivity: the page's orientation types and the file names of downloads.
 */
package com.evdabex.config

import android.content.pm.ActivityInfo
import android.os.Environment
import android.webkit.MimeTypeMap
import java.io.File
import java.net.URLDecoder
import java.util.Locale

/** Longest file name stem a download gets, leaving room for a counter and the extension. */
private const val MAX_DOWNLOAD_NAME_LENGTH = 120

/**
 * Maps a screen.orientation.lock type to an ActivityInfo orientation, or null for an unknown
 * type. "portrait" and "landscape" follow the sensor within that orientation.
 */
fun webOrientationToActivity(type: String): Int? = when (type.trim().lowercase(Locale.ROOT)) {
    "any" -> ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
    "natural" -> ActivityInfo.SCREEN_ORIENTATION_NOSENSOR
    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
    "portrait-primary" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
    "portrait-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT
    "landscape-primary" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
    "landscape-secondary" -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
    else -> null
}

/** The file extension of common download types, or null when the type is not one of them. */
fun extensionForMime(mime: String?): String? =
    when (mime?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)) {
        "application/pdf" -> "pdf"
        "application/json" -> "json"
        "application/xml", "text/xml" -> "xml"
        "application/zip" -> "zip"
        "text/plain" -> "txt"
        "text/html" -> "html"
        "text/csv" -> "csv"
        "text/calendar" -> "ics"
        "image/jpeg", "image/jpg" -> "jpg"
        "image/png" -> "png"
        "image/gif" -> "gif"
        "image/webp" -> "webp"
        "image/svg+xml" -> "svg"
        "audio/mpeg" -> "mp3"
        "audio/wav", "audio/x-wav" -> "wav"
        "audio/ogg" -> "ogg"
        "video/mp4" -> "mp4"
        "video/webm" -> "webm"
        "application/msword" -> "doc"
        "application/vnd.openxmlformats-officedocument.wordprocessingml.document" -> "docx"
        "application/vnd.ms-excel" -> "xls"
        "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet" -> "xlsx"
        "application/vnd.ms-powerpoint" -> "ppt"
        "application/vnd.openxmlformats-officedocument.presentationml.presentation" -> "pptx"
        else -> null
    }

/**
 * Turns a proposed download name into a file name that is safe on disk, carries the extension of
 * [mime] when it has none, and names no file already in Downloads ("a.pdf" becomes "a (1).pdf").
 */
fun resolveDownloadName(base: String, mime: String): String {
    // Path parts are dropped and characters file systems reject become "_".
    var name = base.substringAfterLast('/').substringAfterLast('\\')
        .replace(Regex("[\\\\/:*?\"<>|\\x00-\\x1f]"), "_")
        .trim().trim('.')
    if (name.isEmpty()) name = "export_${System.currentTimeMillis()}"
    // Only a short alphanumeric tail counts as an extension ("v1.2 notes" has none).
    var ext = name.substringAfterLast('.', "").takeIf { it.matches(Regex("[A-Za-z0-9]{1,8}")) } ?: ""
    var stem = if (ext.isEmpty()) name else name.substringBeforeLast('.')
    if (ext.isEmpty()) {
        ext = extensionForMime(mime)
            ?: MimeTypeMap.getSingleton().getExtensionFromMimeType(mime.substringBefore(';').trim())
            ?: ""
    }
    stem = stem.take(MAX_DOWNLOAD_NAME_LENGTH)
    val suffix = if (ext.isEmpty()) "" else ".$ext"
    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
    var candidate = "$stem$suffix"
    var counter = 1
    while (dir != null && File(dir, candidate).exists()) {
        candidate = "$stem ($counter)$suffix"
        counter++
    }
    return candidate
}

/**
 * The file name a Content-Disposition header gives: the RFC 5987 `filename*=charset''value` form
 * first, then `filename="value"` or `filename=value`. Null when the header names none.
 */
fun String?.contentDispositionFileName(): String? {
    if (this.isNullOrBlank()) return null
    Regex("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", RegexOption.IGNORE_CASE).find(this)?.let { match ->
        val charset = match.groupValues[1].trim().ifEmpty { "UTF-8" }
        // "+" is literal in this form, so it is kept from URLDecoder turning it into a space.
        val encoded = match.groupValues[2].trim().trim('"').replace("+", "%2B")
        val decoded = runCatching { URLDecoder.decode(encoded, charset) }.getOrNull()
        if (!decoded.isNullOrBlank()) return decoded
    }
    Regex("filename\\s*=\\s*(?:\"((?:\\\\.|[^\"\\\\])*)\"|([^;]+))", RegexOption.IGNORE_CASE).find(this)?.let { match ->
        val name = match.groups[1]?.value?.replace(Regex("\\\\(.)"), "$1")
            ?: match.groupValues[2].trim()
        if (name.isNotBlank()) return name
    }
    return null
}
