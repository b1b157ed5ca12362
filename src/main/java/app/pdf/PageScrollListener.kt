package app.pdf

import androidx.recyclerview.widget.RecyclerView

/**
 * Keeps the page label, indicator and scrubber in step with scrolling; while zoomed, the detail
 * tiles follow too.
 */
class PageScrollListener(private val view: PdfView) : RecyclerView.OnScrollListener() {
    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
        view.refreshUi()
        if (view.pageList.isZoomed()) view.scheduleUpdate()
    }
}
