package app.pdf

import android.animation.ValueAnimator

/**
 * Steps an animated zoom: the animator's 0..1 fraction moves the zoom from startScale to
 * targetScale around the focus point.
 */
internal class FractionUpdateListener(
    private val view: PanZoomRecyclerView,
    private val startScale: Float,
    private val targetScale: Float,
    private val focusX: Float,
    private val focusY: Float,
) : ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        val fraction = animation.animatedValue as Float
        view.zoomTo(startScale + (targetScale - startScale) * fraction, focusX, focusY)
    }
}
