/*
 * Runs on the view's handler once PageRenderTask has drawn a page. A stale result is recycled and
 * not shown; a result is stale when the view is destroyed or the holder now has another generation
 * or page. Otherwise the measured ratio is stored, vertical layouts resize the page view, and the
 * new bitmap replaces the old one, which is then recycled.
 */
package app.pdf

import android.graphics.Bitmap
import app.pdf.PdfView.PageHolder
import kotlin.jvm.internal.Ref

internal class PageRenderResult(
    private val view: PdfView,
    private val slot: PageHolder,
    private val generation: Int,
    private val pageIndex: Int,
    private val bitmap: Bitmap,
    private val ratioRef: Ref.DoubleRef,
    private val targetWidth: Int
) : Runnable {
    override fun run() {
        if (view.destroyed || slot.renderGeneration != generation || slot.pageIndex != pageIndex) {
            bitmap.recycle()
            return
        }
        
        slot.renderFuture = null
        val currentRatio = view.pageRatios[pageIndex]
        val measuredRatio = ratioRef.element
        
        if (currentRatio == null || currentRatio != measuredRatio) {
            view.pageRatios[pageIndex] = measuredRatio
            slot.pageView.setRatio(measuredRatio)
            
            if (!view.horizontal) {
                val pageView = slot.pageView
                val layoutParams = pageView.layoutParams
                // The height is the width times the ratio, so ratio 1.414 at width 1000 gives
                // 1414. The clamp keeps it between 1 and 100000 pixels.
                layoutParams.height = (measuredRatio * targetWidth).toInt().coerceIn(1, 100000)
                pageView.layoutParams = layoutParams
            }
        }

        val pageView = slot.pageView
        val oldBitmap = pageView.base
        pageView.base = bitmap
        pageView.invalidate()
        oldBitmap?.recycle()

        if (view.pageList.isZoomed()) {
            view.scheduleUpdate()
        }
    }
}
