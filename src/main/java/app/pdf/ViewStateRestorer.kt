package app.pdf

import android.util.SparseArray
import android.view.View
import androidx.camera.core.impl.utils.futures.TaskRunnable
import androidx.recyclerview.widget.RecyclerView
import java.io.File

/**
 * Runs on the main thread once a document is open: takes the page count and measured ratios,
 * restores bookmarks and night mode, moves to the saved, remembered or configured start page,
 * hides the loading view and, after that layout, updates the label and calls onReady.
 */
class ViewStateRestorer(
    private val view: PdfView,
    private val file: File,
    private val count: Int,
    private val ratios: SparseArray<Double>,
) : Runnable {
    override fun run() {
        if (view.destroyed) return
        view.documentFile = file
        view.pageCount = count
        for (index in 0 until ratios.size()) view.pageRatios.put(ratios.keyAt(index), ratios.valueAt(index))
        val preferences = view.storage.preferences
        preferences?.getString("bookmarks", null)?.split(',')
            ?.mapNotNullTo(view.bookmarks) { it.toIntOrNull()?.takeIf { page -> page in 0 until count } }
        view.savedNight?.let(view::setNight)
        // A page saved with the instance state wins over the remembered one, then the start page.
        val (page, fraction) = when {
            view.savedPage >= 0 -> view.savedPage to view.savedFraction
            view.options.rememberPage && preferences?.contains("page") == true ->
                preferences.getInt("page", 0) to preferences.getFloat("pageFraction", 0f)
            else -> view.options.startPage - 1 to 0f
        }
        view.savedPage = RecyclerView.NO_POSITION
        view.scrollBar?.pageCount = count
        view.adapter.notifyDataSetChanged()
        view.scrollToPageOffset(fraction, page.coerceIn(0, count - 1))
        view.loadingLayout.visibility = View.GONE
        view.controlsView?.visibility = View.VISIBLE
        view.pageList.post(TaskRunnable(7, view))
    }
}
