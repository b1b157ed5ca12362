/*
 * A RecyclerView that draws its children through its own zoom and pan transform and adds pinch,
 * pan, fling and double-tap handling on top of list scrolling. dispatchDraw translates by the pan
 * and then scales by zoom, so a content point p appears at pan + p*zoom. Each pan is clamped
 * between (1 - zoom) times the view size and 0, which keeps the scaled content covering the view.
 * While zoomed or multi-touch, onTouchEvent owns the gesture, moves the pan, and turns any pan it
 * cannot absorb into list scrolling. Listeners hear each transform change and, separately, when
 * movement settles.
 */
package app.pdf

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Canvas
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.VelocityTracker
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.OverScroller
import androidx.activity.ComponentActivity
import androidx.recyclerview.widget.RecyclerView

internal class PanZoomRecyclerView(context: ComponentActivity) : RecyclerView(context, null) {
    var onSingleTap: (() -> Any?)? = null
    var onTransformChanged: (() -> Any?)? = null
    /**
     * Called when the transform stops moving: at the end of a gesture, fling or zoom animation, or
     * after a reset that changed it.
     */
    var onTransformSettled: (() -> Unit)? = null

    var zoom: Float = 1f
        private set
    var panX: Float = 0f
    var panY: Float = 0f
    var zoomEnabled: Boolean = true
    /**
     * Together with continuous, this decides whether leftover pan scrolls the list vertically,
     * horizontally, or not at all.
     */
    var vertical: Boolean = true
    var continuous: Boolean = true
    
    /**
     * Fraction of a pixel of list scroll not yet applied, since scrollBy only takes whole pixels.
     */
    private var scrollRemainder: Float = 0f
    private val scroller: OverScroller = OverScroller(context)
    
    private val minFlingVelocity: Int
    private val maxFlingVelocity: Float
    init {
        val configuration = ViewConfiguration.get(context)
        minFlingVelocity = configuration.scaledMinimumFlingVelocity
        maxFlingVelocity = configuration.scaledMaximumFlingVelocity.toFloat()
    }

    private val scaleDetector: ScaleGestureDetector
    private val gestureDetector: GestureDetector
    
    private var velocityTracker: VelocityTracker? = null
    private var isScaling: Boolean = false
    private var isFlinging: Boolean = false
    
    private var lastFocusX: Float = 0f
    private var lastFocusY: Float = 0f
    
    private var zoomAnimator: ValueAnimator? = null
    
    init {
        scaleDetector = ScaleGestureDetector(context, ScaleGestureListener(this))
        // Quick scale is off, so a double tap is handled only by the toggle in TapGestureListener.
        scaleDetector.isQuickScaleEnabled = false
        
        gestureDetector = GestureDetector(context, TapGestureListener(this))
    }
    
    override fun computeScroll() {
        super.computeScroll()
        // Each frame moves the pan to the scroller's position, clamped to the allowed range. When
        // the fling ends, the transform is reported settled.
        if (isFlinging) {
            if (scroller.computeScrollOffset()) {
                val currX = scroller.currX.toFloat()
                panX = currX.coerceIn((1f - zoom) * width, 0f)
                
                val currY = scroller.currY.toFloat()
                panY = currY.coerceIn((1f - zoom) * height, 0f)
                
                onTransformChanged?.invoke()
                postInvalidateOnAnimation()
            } else {
                isFlinging = false
                onTransformSettled?.invoke()
            }
        }
    }
    
    override fun dispatchDraw(canvas: Canvas) {
        val scale = zoom
        val dx = panX
        val dy = panY
        
        if (scale != 1f || dx != 0f || dy != 0f) {
            val saveCount = canvas.save()
            canvas.translate(dx, dy)
            canvas.scale(scale, scale)
            super.dispatchDraw(canvas)
            canvas.restoreToCount(saveCount)
        } else {
            super.dispatchDraw(canvas)
        }
    }
    
    fun isZoomed(): Boolean = zoom > 1.01f
    
    /**
     * Animates from the current zoom to targetScale over 220 ms, with each frame handled by
     * FractionUpdateListener. The end listener clears the field only if it still holds this
     * animator, so a cancelled animator cannot clear its replacement. A cancel also ends the
     * animation, so settled is reported then too.
     */
    fun animateZoom(targetScale: Float, focusX: Float, focusY: Float) {
        zoomAnimator?.cancel()
        val startScale = zoom
        val range = ValueAnimator.ofFloat(0f, 1f)
        range.duration = 220
        range.setInterpolator(DecelerateInterpolator())
        range.addUpdateListener(
            FractionUpdateListener(this, startScale, targetScale, focusX, focusY)
        )
        range.addListener(object : AnimatorListenerAdapter() {
            override fun onAnimationEnd(animation: Animator) {
                if (zoomAnimator === animation) {
                    zoomAnimator = null
                }
                onTransformSettled?.invoke()
            }
        })
        range.start()
        zoomAnimator = range
    }
    
    /**
     * Keeps the content point under the focus fixed while the scale changes. That point is (focus
     * - pan)/oldZoom, so the new pan is the focus minus that point times the new zoom. For
     * example, focus 100 and pan 0 going from zoom 1 to 2 gives pan -100.
     */
    fun zoomTo(targetScale: Float, focusX: Float, focusY: Float) {
        val finalScale = targetScale.coerceIn(1f, 5f)
        val currentScale = zoom
        
        val targetPanX = focusX - ((focusX - panX) / currentScale) * finalScale
        val minPanX = (1f - finalScale) * width
        panX = targetPanX.coerceIn(minPanX, 0f)
        
        val targetPanY = focusY - ((focusY - panY) / currentScale) * finalScale
        val minPanY = (1f - finalScale) * height
        panY = targetPanY.coerceIn(minPanY, 0f)
        
        zoom = finalScale
        invalidate()
        onTransformChanged?.invoke()
    }
    
    /**
     * Stops any animation or fling. Only if the transform is not already identity does it reset it
     * and report both a change and a settle.
     */
    fun resetTransform() {
        zoomAnimator?.cancel()
        scroller.forceFinished(true)
        isFlinging = false
        
        if (zoom != 1f || panX != 0f || panY != 0f) {
            zoom = 1f
            panX = 0f
            panY = 0f
            invalidate()
            onTransformChanged?.invoke()
            onTransformSettled?.invoke()
        }
    }
    
    /**
     * Returns the content-space rectangle now on screen by inverting the draw transform. For
     * example, zoom 2 and pan (-100, 0) on a 400-wide view gives left 50 and right 250.
     */
    fun visibleRect(): PageBounds {
        val w = width
        val h = height
        return PageBounds(
            -panX / zoom,
            -panY / zoom,
            (w - panX) / zoom,
            (h - panY) / zoom
        )
    }
    
    /**
     * Averages the pointer positions, leaving out the lifting pointer on ACTION_POINTER_UP so the
     * focus does not jump. If no pointer remains, the last focus is reused.
     */
    private fun focalPoint(event: MotionEvent): Pair<Float, Float> {
        val excludeIndex = if (event.getActionMasked() == MotionEvent.ACTION_POINTER_UP) {
            event.getActionIndex()
        } else {
            -1
        }
        val count = event.getPointerCount()
        var sumX = 0f
        var sumY = 0f
        var activeCount = 0
        for (i in 0 until count) {
            if (i != excludeIndex) {
                sumX += event.getX(i)
                sumY += event.getY(i)
                activeCount++
            }
        }
        if (activeCount == 0) return Pair(lastFocusX, lastFocusY)
        return Pair(sumX / activeCount, sumY / activeCount)
    }
    
    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        // Any zoomed state or second finger takes the gesture from the child views, so this view
        // can pan and scale.
        if (isZoomed() || event.getPointerCount() > 1) return true
        return super.onInterceptTouchEvent(event)
    }
    
    override fun onTouchEvent(event: MotionEvent): Boolean {
        val actionMasked = event.getActionMasked()
        
        // A new touch stops any zoom animation or fling, so the finger takes over the current
        // transform.
        if (actionMasked == MotionEvent.ACTION_DOWN) {
            zoomAnimator?.cancel()
            if (!scroller.isFinished()) scroller.forceFinished(true)
            isFlinging = false
        }
    
        gestureDetector.onTouchEvent(event)
        
        if (zoomEnabled) {
            scaleDetector.onTouchEvent(event)
        }
        
        if (!isScaling) {
            // On switching to transform mode, the list receives a cancel so its own scrolling does
            // not also act on the gesture. Velocity tracking then starts fresh.
            if (isZoomed() || scaleDetector.isInProgress || event.getPointerCount() > 1) {
                val cancelEvent = MotionEvent.obtain(event)
                cancelEvent.setAction(MotionEvent.ACTION_CANCEL)
                super.onTouchEvent(cancelEvent)
                cancelEvent.recycle()
                
                stopScroll()
                
                isScaling = true
                velocityTracker?.let { it.recycle() }
                velocityTracker = VelocityTracker.obtain()
                
                val focus = focalPoint(event)
                lastFocusX = focus.first
                lastFocusY = focus.second
            }
        }
        
        if (isScaling) {
            velocityTracker?.addMovement(event)
            val focus = focalPoint(event)
            val focusX = focus.first
            val focusY = focus.second
            
            when (event.getActionMasked()) {
                // Pointer changes only reset the focus baseline below, so the next move does not
                // jump.
                MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_POINTER_DOWN,
                MotionEvent.ACTION_POINTER_UP -> {}
                
                MotionEvent.ACTION_MOVE -> {
                    val deltaX = focusX - lastFocusX
                    val deltaY = focusY - lastFocusY
                    
                    val newPanX = (panX + deltaX).coerceIn((1f - zoom) * width, 0f)
                    val newPanY = (panY + deltaY).coerceIn((1f - zoom) * height, 0f)
                    
                    // This is the part of the delta that the clamp cut off. For example, a delta
                    // of -30 with 10 pixels of pan room left leaves -20.
                    val actualDeltaX = deltaX - (newPanX - panX)
                    val actualDeltaY = deltaY - (newPanY - panY)
                    
                    panX = newPanX
                    panY = newPanY
                    
                    val delta = if (continuous) {
                        if (vertical) actualDeltaY else actualDeltaX
                    } else {
                        0f
                    }
                    
                    // Movement the pan could not absorb scrolls the list instead
                    if (delta != 0f) {
                        // The leftover is divided by zoom to turn screen pixels into list pixels,
                        // then accumulated. For example, leftover -3 at zoom 2 adds 1.5, so 1
                        // pixel is scrolled and 0.5 is carried.
                        val scrollValue = scrollRemainder + (-delta / zoom)
                        scrollRemainder = scrollValue
                        val intScroll = scrollValue.toInt()
                        if (intScroll != 0) {
                            scrollRemainder = scrollValue - intScroll
                            if (vertical) {
                                scrollBy(0, intScroll)
                            } else {
                                scrollBy(intScroll, 0)
                            }
                        }
                    }
                    
                    invalidate()
                    onTransformChanged?.invoke()
                }
                
                MotionEvent.ACTION_UP -> {
                    val tracker = velocityTracker
                    tracker?.computeCurrentVelocity(1000, maxFlingVelocity)
                    
                    var vx = tracker?.xVelocity ?: 0f
                    var vy = tracker?.yVelocity ?: 0f
                    
                    isScaling = false
                    tracker?.recycle()
                    velocityTracker = null
                    
                    // A fling first goes to the list along its scroll axis, scaled by zoom. That
                    // velocity is then zeroed, so the pan fling uses only what remains.
                    if (Math.abs(vx) >= minFlingVelocity || Math.abs(vy) >= minFlingVelocity) {
                        if (continuous) {
                            if (vertical) {
                                fling(0, (-vy / zoom).toInt())
                                vy = 0f
                            } else {
                                fling((-vx / zoom).toInt(), 0)
                                vx = 0f
                            }
                        }
                        
                        // Any remaining velocity flings the pan within the same bounds as
                        // dragging, and computeScroll then moves it frame by frame.
                        if (isZoomed()) {
                            if (vx != 0f || vy != 0f) {
                                val startX = panX.toInt()
                                val startY = panY.toInt()
                                val minX = (width * (1f - zoom)).toInt()
                                val minY = (height * (1f - zoom)).toInt()
                                
                                scroller.fling(startX, startY, vx.toInt(), vy.toInt(), minX, 0, minY, 0)
                                isFlinging = true
                                postInvalidateOnAnimation()
                                return true
                            }
                        }
                    }
                    
                    onTransformSettled?.invoke()
                    return true
                }
                
                MotionEvent.ACTION_CANCEL -> {
                    isScaling = false
                    velocityTracker?.recycle()
                    velocityTracker = null
                    onTransformSettled?.invoke()
                    return true
                }

                else -> return true
            }
            
            lastFocusX = focusX
            lastFocusY = focusY
            return true
        }
        
        return super.onTouchEvent(event)
    }
    
    override fun onDetachedFromWindow() {
        zoomAnimator?.cancel()
        super.onDetachedFromWindow()
    }
    
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // A size change after the first layout resets the transform, since the pan bounds depend
        // on size. The first layout from width 0 keeps the transform.
        if (oldw != 0 && (w != oldw || h != oldh)) {
            resetTransform()
        }
    }
    
    companion object {
        fun resetZoom(view: PanZoomRecyclerView) {
            view.animateZoom(1f, view.width / 2f, view.height / 2f)
        }
    }
}
