package app.pdf

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * One page: draws base over the page area, then the sharper detail tile at detailRect. In night
 * mode the colours are inverted.
 */
class PageView(context: Context) : View(context) {
    var base: Bitmap? = null
    var detail: Bitmap? = null

    /**
     * Where detail is drawn, in this view's pixels. detailScale is its bitmap pixels per view pixel.
     */
    val detailRect = RectF()
    var detailScale = 0f
    var night = false
        set(value) {
            field = value
            invalidate()
        }

    /**
     * Fits the whole page inside the view, centred (horizontal mode), instead of filling the view.
     */
    var fitWholePage = false
    private var ratio = Math.sqrt(2.0)
    private val paint = Paint(Paint.FILTER_BITMAP_FLAG).apply { color = Color.WHITE }
    private val invert = ColorMatrixColorFilter(floatArrayOf(
        -1f, 0f, 0f, 0f, 255f,
        0f, -1f, 0f, 0f, 255f,
        0f, 0f, -1f, 0f, 255f,
        0f, 0f, 0f, 1f, 0f,
    ))

    /**
     * Height-to-width ratio of the page.
     */
    fun setRatio(value: Double) {
        ratio = value
        invalidate()
    }

    /**
     * The page's area in this view: the whole view, or with fitWholePage the page fitted inside it.
     */
    fun pageRect(): RectF {
        if (!fitWholePage) return RectF(0f, 0f, width.toFloat(), height.toFloat())
        var w = width.toFloat()
        var h = (w * ratio).toFloat()
        if (h > height) {
            h = height.toFloat()
            w = (h / ratio).toFloat()
        }
        val left = (width - w) / 2f
        val top = (height - h) / 2f
        return RectF(left, top, left + w, top + h)
    }

    override fun onDraw(canvas: Canvas) {
        val page = pageRect()
        paint.colorFilter = if (night) invert else null
        canvas.drawRect(page, paint)
        base?.let { canvas.drawBitmap(it, null, page, paint) }
        val tile = detail
        if (tile != null && !detailRect.isEmpty) canvas.drawBitmap(tile, null, detailRect, paint)
    }
}
