/*
 * Handles taps for PanZoomRecyclerView. When zoom is enabled, a double tap animates to 2.5x at the
 * tap point, or back to 1x if already zoomed. A confirmed single tap calls onSingleTap.
 */
package app.pdf

import android.view.GestureDetector
import android.view.MotionEvent

internal class TapGestureListener(private val view: PanZoomRecyclerView) : GestureDetector.SimpleOnGestureListener() {
    override fun onDoubleTap(e: MotionEvent): Boolean {
        if (!view.zoomEnabled) return false
        
        val targetScale = if (view.isZoomed()) 1f else 2.5f
        view.animateZoom(targetScale, e.x, e.y)
        return true
    }

    override fun onSingleTapConfirmed(e: MotionEvent): Boolean {
        view.onSingleTap?.invoke()
        return true
    }
}
