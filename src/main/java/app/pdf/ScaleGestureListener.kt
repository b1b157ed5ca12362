/*
 * Turns each pinch step into a zoomTo call that multiplies the current zoom by the scale factor
 * around the pinch focus. A pinch starts only while zoom is enabled.
 */
package app.pdf

import android.view.ScaleGestureDetector

internal class ScaleGestureListener(private val view: PanZoomRecyclerView) : ScaleGestureDetector.SimpleOnScaleGestureListener() {
    override fun onScale(detector: ScaleGestureDetector): Boolean {
        val newZoom = view.zoom * detector.scaleFactor
        view.zoomTo(newZoom, detector.focusX, detector.focusY)
        return true
    }

    override fun onScaleBegin(detector: ScaleGestureDetector): Boolean {
        return view.zoomEnabled
    }
}
