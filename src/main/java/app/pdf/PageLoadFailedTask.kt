package app.pdf

import app.pdf.PdfView.PageHolder

/**
 * A page failed to render: the holder drops the finished render, so reattaching renders it again.
 */
internal class PageLoadFailedTask(private val slot: PageHolder, private val generation: Int) : Runnable {
    override fun run() {
        if (slot.renderGeneration == generation) slot.renderFuture = null
    }
}
