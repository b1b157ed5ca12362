/*
 * Renders one PDF page to a bitmap off the main thread and posts the outcome to the view's
 * handler. Success is posted as a PageRenderResult and failure as a PageLoadFailedTask. The
 * generation captured at scheduling time is checked before the page is opened, so a superseded
 * request does no work. The bitmap size follows the page's height-to-width ratio, the target
 * width, and fixed caps on width, pixel count and height.
 */
package app.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.util.Log
import app.pdf.PdfView.PageHolder
import kotlin.jvm.internal.Ref

internal class PageRenderTask(
    private val view: PdfView,
    private val slot: PageHolder,
    private val generation: Int,
    private val pageIndex: Int,
    private val targetWidth: Int,
    private val targetHeight: Int
) : Runnable {

    override fun run() {
        var bitmap: Bitmap? = null
        try {
            // Skips rendering if the view is gone or the holder was given a newer request after
            // this task was queued.
            if (view.destroyed || slot.renderGeneration != generation) {
                return
            }
            val pdfRenderer: PdfRenderer? = view.renderer
            if (pdfRenderer == null) {
                return
            }
            val ratioRef = Ref.DoubleRef()
            ratioRef.element = view.defaultRatio
            val renderedBitmap = pdfRenderer.openPage(pageIndex).use { page ->
                val pageWidth = page.width
                // A zero width counts as 1, so the ratio never divides by zero.
                val actualWidth = if (pageWidth < 1) 1 else pageWidth
                val pageRatio = page.height.toDouble() / actualWidth
                ratioRef.element = pageRatio

                var finalWidth = targetWidth
                if (view.horizontal) {
                    // Fit the page inside the target box, centered
                    val currentBounds = if (targetWidth > 0 && targetHeight > 0) {
                        var effectiveWidth = targetWidth.toFloat()
                        var effectiveHeight = (effectiveWidth * pageRatio).toFloat()
                        
                        val limit = targetHeight.toFloat()
                        // When the page is too tall for the box, the height is pinned to the limit
                        // and the width shrinks to keep the ratio. For example, a 1000x800 box at
                        // ratio 1.414 gives a page 800 high and about 565 wide.
                        if (effectiveHeight > limit) {
                            effectiveWidth = (limit / pageRatio).toFloat()
                            effectiveHeight = limit
                        }
                        
                        val left = (targetWidth - effectiveWidth) / 2f
                        val top = (targetHeight - effectiveHeight) / 2f
                        PageBounds(left, top, left + effectiveWidth, top + effectiveHeight)
                    } else {
                        PageBounds(0f, 0f, targetWidth.toFloat(), targetHeight.toFloat())
                    }
                    finalWidth = (currentBounds.right - currentBounds.left).toInt()
                }

                // Clamping to 0.05..20 keeps the pixel-limit division finite. Without it, a
                // zero-height page would give a ratio of 0.
                val clampedRatio = pageRatio.coerceIn(0.05, 20.0)
                val maxBitmapWidth = 1600
                // Width that keeps the bitmap within about two million pixels
                val pixelLimitWidth = Math.sqrt(2000000 / clampedRatio).toInt()
                
                val safeWidth = if (finalWidth < 1) 1 else finalWidth
                // The width cap is the smaller of 1600 and the pixel-limit width. For ratio 1.414
                // the pixel-limit width is sqrt(2000000/1.414), about 1189, so a 1400 target
                // renders 1189 wide and 1681 high.
                val maxWidth = minOf(maxBitmapWidth, if (pixelLimitWidth < 1) 1 else pixelLimitWidth)
                val scaledBitmapWidth = minOf(safeWidth, maxWidth)
                val scaledBitmapHeight = (scaledBitmapWidth * clampedRatio).toInt()
                
                // Very tall pages hit the 4096 height cap, for example ratio 20 gives 316 wide and
                // 6320 high. The render then stretches the page to the capped bitmap.
                val bitmapHeight = scaledBitmapHeight.coerceIn(1, 4096)

                val created = Bitmap.createBitmap(scaledBitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888)
                bitmap = created
                // The renderer draws only page content, so the white background must be filled
                // first.
                created.eraseColor(Color.WHITE)
                // Null clip and transform scale the page to fill the bitmap.
                page.render(created, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
                created
            }

            val renderResult = PageRenderResult(
                view, slot, generation, pageIndex, renderedBitmap, ratioRef, targetWidth
            )
            view.handler.post(renderResult)
        } catch (e: Throwable) {
            // Exceptions and out-of-memory errors are reported as a failed page, and any other
            // error is rethrown.
            if (e is Exception || e is OutOfMemoryError) {
                Log.w("PdfDocumentView", "Cannot render PDF page $pageIndex", e)
                bitmap?.recycle()
                view.handler.post(PageLoadFailedTask(slot, generation))
            } else {
                throw e
            }
        }
    }
}
