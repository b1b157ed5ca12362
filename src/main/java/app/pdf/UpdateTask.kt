package app.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.RectF
import android.graphics.pdf.PdfRenderer
import android.util.Log
import kotlin.math.sqrt

/**
 * Kind 0 runs after a page jump has been laid out: the label, indicator and scrubber follow and
 * the detail tiles are rescheduled. Any other kind is the debounced update: while zoomed, each
 * page on screen gets a detail tile of its visible part rendered at the zoom; unzoomed, the tiles
 * are dropped.
 */
class UpdateTask(private val view: PdfView, private val kind: Int) : Runnable {
    override fun run() {
        if (view.destroyed) return
        if (kind == 0) {
            view.refreshUi()
            view.scheduleUpdate()
            return
        }
        val list = view.pageList
        val visible = list.visibleRect()
        for (holder in view.holders) {
            val pageView = holder.pageView
            val page = pageView.pageRect()
            val part = RectF(
                visible.left - pageView.left, visible.top - pageView.top,
                visible.right - pageView.left, visible.bottom - pageView.top,
            )
            if (!list.isZoomed() || holder.pageIndex < 0 || pageView.base == null || !part.intersect(page)) {
                if (pageView.detail != null || holder.tileFuture != null) holder.resetTiles()
                continue
            }
            // At most about four million pixels per tile.
            var scale = list.zoom
            val pixels = part.width() * part.height() * scale * scale
            if (pixels > 4_000_000f) scale *= sqrt(4_000_000f / pixels)
            if (part == pageView.detailRect && scale == pageView.detailScale) continue
            holder.tileFuture?.cancel(false)
            val generation = ++holder.tileGeneration
            val index = holder.pageIndex
            holder.tileFuture = view.renderExecutor.submit(Runnable {
                renderTile(holder, generation, index, page, part, scale)
            })
        }
    }

    /**
     * Runs on the render thread. The old tile stays on screen until the new one replaces it.
     */
    private fun renderTile(holder: PdfView.PageHolder, generation: Int, index: Int, page: RectF, part: RectF, scale: Float) {
        val renderer = view.renderer ?: return
        if (view.destroyed || holder.tileGeneration != generation) return
        var bitmap: Bitmap? = null
        try {
            val tile = Bitmap.createBitmap(
                (part.width() * scale).toInt().coerceAtLeast(1),
                (part.height() * scale).toInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
            bitmap = tile
            tile.eraseColor(Color.WHITE)
            renderer.openPage(index).use { pdfPage ->
                val pointScale = page.width() / pdfPage.width.coerceAtLeast(1) * scale
                val matrix = Matrix()
                matrix.setScale(pointScale, pointScale)
                matrix.postTranslate((page.left - part.left) * scale, (page.top - part.top) * scale)
                pdfPage.render(tile, null, matrix, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            }
            view.handler.post {
                val pageView = holder.pageView
                if (view.destroyed || holder.tileGeneration != generation) {
                    tile.recycle()
                    return@post
                }
                holder.tileFuture = null
                val old = pageView.detail
                pageView.detail = tile
                pageView.detailRect.set(part)
                pageView.detailScale = scale
                pageView.invalidate()
                old?.recycle()
            }
        } catch (e: Exception) {
            Log.w("PdfDocumentView", "Cannot render PDF detail of page $index", e)
            bitmap?.recycle()
        }
    }
}
