package app.pdf

import android.content.Context
import android.content.SharedPreferences

/**
 * The viewer's stored night mode, remembered page and bookmarks for one document name. Without a
 * name nothing is stored and preferences is null.
 */
class PdfPreferences(activity: Context, name: String?) {
    @JvmField
    val preferences: SharedPreferences? = name?.let { activity.getSharedPreferences("pdf_viewer_$it", Context.MODE_PRIVATE) }
}
