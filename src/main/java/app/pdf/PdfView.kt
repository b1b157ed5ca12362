/*
 * Shows a PDF as a scrolling, zoomable list of page views, layered in a frame with a loading
 * message, a floating page indicator, an optional fast-scroll bar and an optional bottom toolbar.
 * One single-thread executor runs the document load, every page render and the final close in
 * submit order, so renders queue behind the load. The adapter sizes each bound page from its
 * cached ratio and submits a render through renderPage. Resetting a holder bumps its generation
 * counters, so a task holding an older generation no longer matches. Scroll and transform
 * callbacks lead to refreshUi and updatePageLabel, which find the current page from the visible
 * rectangle and report changes through onPageChanged. Reading position and night mode persist
 * through PdfPreferences and the instance-state Bundle, and destroy() stops callbacks and releases
 * the document.
 */
package app.pdf

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.pdf.PdfRenderer
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.text.InputType
import android.util.SparseArray
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.ComponentActivity
import androidx.camera.core.PdfLoadTask
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.LinearSmoothScroller
import androidx.recyclerview.widget.PagerSnapHelper
import androidx.recyclerview.widget.RecyclerView

import com.evdabex.config.ApiActionSupplier
import com.evdabex.config.BookmarkToggle
import com.evdabex.config.ClickActionListener
import com.evdabex.config.PageDialogActions
import com.evdabex.config.R

import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.util.TreeSet
import java.util.concurrent.Future
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Scroll direction, theme, toolbar and scroll bar are chosen from options once, during
 * construction. Later methods still read some options each time they run, such as
 * showPageIndicator, rememberPage and appName. storageName is handed to PdfPreferences, which
 * holds the remembered page, fraction and night values.
 */
class PdfView(
    activity: ComponentActivity,
    val options: ReaderOptions,
    storageName: String?,
) : FrameLayout(activity) {
    /**
     * destroy() closes this in a task queued on the render executor, so a render already running
     * on that thread finishes before the renderer is closed.
     */
    @JvmField
    internal var renderer: PdfRenderer? = null
    /**
     * Closed in the same destroy() task, right after the renderer.
     */
    @JvmField
    internal var fileDescriptor: ParcelFileDescriptor? = null
    /**
     * Deleted by the close task in destroy(), after the renderer and descriptor are closed.
     */
    internal var tempFile: File? = null
    internal var pendingLayout = false
    @JvmField
    internal val handler = Handler(Looper.getMainLooper())
    /**
     * One core thread, one maximum thread and an unbounded queue, so tasks run strictly one at a
     * time in submit order. reset() calls purge() to drop cancelled futures still waiting here.
     */
    internal val renderExecutor = ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS, LinkedBlockingQueue())

    /**
     * The document is loaded on the same single thread, so renders and the close task in destroy()
     * queue behind the load. Callers set opened before they start the one load.
     */
    val executor get() = renderExecutor
    var opened = false
    @JvmField
    internal val storage = PdfPreferences(activity, storageName)
    /**
     * Pixels per dp, read once. dp() rounds values scaled by it.
     */
    internal val density = resources.displayMetrics.density
    /**
     * Any scrollMode other than "horizontal" gives vertical, continuous scrolling.
     */
    internal val horizontal = options.scrollMode == "horizontal"
    /**
     * "dark" and "light" force the theme. Any other value follows the system night flag as it
     * stands when the view is built.
     */
    internal val darkTheme = when (options.themeScheme) {
        "dark" -> true
        "light" -> false
        else -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
    }
    /**
     * Fill for the indicator pill and the toolbar. Alpha 240 or 245 out of 255 leaves it slightly
     * translucent over the pages.
     */
    internal val pageBackground: Int = if (darkTheme) Color.argb(240, 32, 33, 36) else Color.argb(245, 255, 255, 255)
    internal val textColor: Int = if (darkTheme) Color.WHITE else Color.rgb(32, 33, 36)
    internal val pageList = PanZoomRecyclerView(activity)
    /**
     * Orientation follows horizontal, and reverseLayout is false, so page 0 is always at the top
     * or left.
     */
    internal val layoutManager = LinearLayoutManager(activity, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false)
    var documentFile: File? = null
        internal set
    /**
     * Zero means no document is loaded. Most UI methods return early in that case.
     */
    var pageCount = 0
        internal set
    internal val adapter = PageAdapter()
    /**
     * Height-to-width ratio per page index. Page height is pageWidth times this value, and indices
     * with no entry use defaultRatio.
     */
    internal val pageRatios = SparseArray<Double>()
    /**
     * About 1.414, so a 1000 px wide page is laid out 1414 px tall until its own ratio is known.
     */
    internal var defaultRatio = sqrt(2.0)
    /**
     * Insertion-ordered and free of duplicates, so onBindViewHolder can add a holder again safely.
     * setNight, the bitmap counts and destroy() walk it.
     */
    internal val holders = linkedSetOf<PageHolder>()
    /**
     * NO_POSITION (-1) means nothing was restored. saveState writes it back only when it is 0 or
     * more.
     */
    internal var savedPage = RecyclerView.NO_POSITION
    internal var savedFraction = 0f
    /**
     * Ensures onPageChanged fires only when the computed page differs from the last one reported.
     */
    internal var lastReportedPage = RecyclerView.NO_POSITION
    /**
     * Null when the restored Bundle held no night value.
     */
    internal var savedNight: Boolean? = null
    @JvmField
    internal var controlsShown = true
    @JvmField
    var onReady: (() -> Unit)? = null
    var onError: (() -> Unit)? = null
    var onPageChanged: ((Int) -> Unit)? = null
    var onShare: ((File) -> Unit)? = null
    var onSave: ((File) -> Unit)? = null
    var onPrint: ((File) -> Unit)? = null
    /**
     * Sorted, unique page indices. updatePageLabel tests the current page against it to choose the
     * bookmark icon.
     */
    @JvmField
    internal val bookmarks = TreeSet<Int>()
    internal val loadingLayout = LinearLayout(activity)
    internal val loadingText = TextView(activity)
    internal val progressBar = ProgressBar(activity)
    internal val pageIndicator = TextView(activity)
    /**
     * Created only for vertical scrolling with fastScroll on. When it is null, refreshUi skips all
     * scroll-bar work.
     */
    internal val scrollBar = if (options.fastScroll && !horizontal) ScrubberView(activity, options.accentColor) else null
    internal val hideIndicatorTask = HideIndicatorTask(this, 1)
    internal val updateTask = UpdateTask(this, 1)

    // A value stored by the user wins over the configured night mode.
    internal var night = storage.preferences?.takeIf { it.contains("night") }?.getBoolean("night", false)
        ?: when (options.nightMode) {
            "on" -> true
            "system" -> (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
            else -> false
        }
    /**
     * This and the toolbar views below stay null when showToolbar is off, which is why every use
     * goes through ?.
     */
    internal var controlsView: LinearLayout? = null
    internal var pageLabel: TextView? = null
    internal var previousButton: ImageButton? = null
    internal var nextButton: ImageButton? = null
    internal var bookmarkButton: ImageButton? = null

    /**
     * Volatile because destroy() sets it on the main thread, while copyToFile and renderPage may
     * read it on other threads.
     */
    @JvmField
    @Volatile
    internal var destroyed = false

    /**
     * The probe point sits at the horizontal centre of the visible rectangle and a quarter of the
     * way down it (its vertical centre in horizontal mode). The result is the child whose
     * decorated bounds contain that point. For a visible rect from 0 to 2000 px tall, the probe y
     * is 500.
     */
    val currentPage: Int
        get() {
            // Returns 0, not NO_POSITION, when no document is loaded, so callers can add 1 for
            // display.
            if (pageCount == 0) return 0
            val rect = pageList.visibleRect()
            // Scrolled to the very end of the document: report the last visible page.
            if (!horizontal && !pageList.canScrollVertically(1) &&
                pageList.panY <= (1f - pageList.zoom) * pageList.height + 1f
            ) {
                // NO_POSITION turns into 0 here.
                return layoutManager.findLastVisibleItemPosition().takeIf { it != RecyclerView.NO_POSITION } ?: 0
            }
            val x = (rect.left + rect.right) / 2f
            val y = if (horizontal) (rect.top + rect.bottom) / 2f else rect.top + (rect.bottom - rect.top) * 0.25f
            val childRect = Rect()
            var page: Int? = null
            for (index in 0 until pageList.childCount) {
                val child = pageList.getChildAt(index)
                // Decorated bounds include the 8 dp margins, so the gap between two pages counts
                // as part of a page and the probe rarely misses.
                layoutManager.getDecoratedBoundsWithMargins(child, childRect)
                if (x >= childRect.left && x < childRect.right && y >= childRect.top && y < childRect.bottom) {
                    page = pageList.getChildAdapterPosition(child).takeIf { position -> position != RecyclerView.NO_POSITION }
                    break
                }
            }
            // Used when no child contains the probe point or the hit child has no adapter
            // position. It is clamped so it never returns -1.
            return page ?: layoutManager.findFirstVisibleItemPosition().coerceAtLeast(0)
        }

    /**
     * Views are added in this order and later ones draw above earlier ones: page list, scroll bar,
     * page indicator, loading layout, toolbar.
     */
    init {
        updateBackground()
        pageList.layoutManager = layoutManager
        pageList.adapter = adapter
        pageList.itemAnimator = null
        // With a view cache of 0, pages leaving the screen go straight to the pool, where
        // onViewRecycled resets them and frees their bitmaps. The pool keeps at most 4 page views.
        pageList.setItemViewCacheSize(0)
        pageList.recycledViewPool.setMaxRecycledViews(0, 4)
        pageList.vertical = !horizontal
        pageList.continuous = !horizontal
        pageList.zoomEnabled = options.zoomEnabled
        pageList.overScrollMode = View.OVER_SCROLL_NEVER
        // In horizontal mode, the snap helper settles on one page per fling.
        if (horizontal) PagerSnapHelper().attachToRecyclerView(pageList)
        pageList.onSingleTap = PdfActionTask(this, 2)
        pageList.onTransformChanged = ApiActionSupplier(3, this)
        pageList.onTransformSettled = ScrollAction(this, 2)
        pageList.addOnScrollListener(PageScrollListener(this))
        addView(pageList, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        scrollBar?.let { bar ->
            bar.label = { page -> activity.getString(R.string.pdf_page_indicator, page + 1, pageCount) }
            // Scrubbing jumps straight to the page under the scrubber, with no smooth scroll.
            bar.onScrub = ::jumpToPage
            bar.onScrubEnd = ScrollAction(this, 0)
            addView(bar, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        }
        pageIndicator.apply {
            setTextColor(textColor)
            textSize = 13f
            setPadding(dp(12), dp(6), dp(12), dp(6))
            background = GradientDrawable().apply {
                cornerRadius = dp(16).toFloat()
                setColor(pageBackground)
            }
            elevation = dp(3).toFloat()
            // Starts invisible. showPageIndicator sets alpha to 1 and schedules the hide.
            alpha = 0f
            importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
        }
        addView(pageIndicator, FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL,
        ).apply {
            topMargin = dp(12)
        })
        loadingLayout.orientation = LinearLayout.VERTICAL
        loadingLayout.gravity = Gravity.CENTER
        loadingLayout.setPadding(dp(32), dp(32), dp(32), dp(32))
        progressBar.isIndeterminate = true
        progressBar.indeterminateTintList = ColorStateList.valueOf(options.accentColor)
        loadingLayout.addView(progressBar, LinearLayout.LayoutParams(dp(40), dp(40)))
        loadingText.text = activity.getString(R.string.pdf_loading_document)
        // Uses white text when either the dark theme or night mode is on.
        loadingText.setTextColor(if (darkTheme || night) Color.WHITE else Color.rgb(32, 33, 36))
        loadingText.gravity = Gravity.CENTER
        loadingText.setPadding(0, dp(12), 0, 0)
        loadingLayout.addView(
            loadingText,
            LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT),
        )
        addView(
            loadingLayout,
            FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER),
        )
        if (options.showToolbar) {
            val layout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(4), 0, dp(4), 0)
                setBackgroundColor(pageBackground)
                elevation = dp(6).toFloat()
                minimumHeight = dp(52)
                // The toolbar starts GONE, and this constructor never makes it visible.
                visibility = GONE
                // Being clickable makes the toolbar consume taps, so they don't fall through to
                // the page list beneath it.
                isClickable = true
            }
            previousButton = createControlButton(R.drawable.ic_pdf_previous, R.string.pdf_previous_page, PdfActionTask(this, 0))
            layout.addView(previousButton)
            pageLabel = TextView(context).apply {
                setTextColor(textColor)
                textSize = 15f
                gravity = Gravity.CENTER
                minWidth = dp(72)
                setPadding(dp(8), dp(12), dp(8), dp(12))
                background = selectableBackground(false)
                contentDescription = context.getString(R.string.pdf_go_to_page)
                setOnClickListener(ClickActionListener(1, this@PdfView))
            }
            layout.addView(pageLabel)
            nextButton = createControlButton(R.drawable.ic_pdf_next, R.string.pdf_next_page, ScrollAction(this, 1))
            layout.addView(nextButton)
            // The weighted spacer pushes the bookmark and more buttons to the far end of the bar.
            layout.addView(View(context), LinearLayout.LayoutParams(0, 1, 1f))
            if (options.bookmarks) {
                bookmarkButton = createControlButton(R.drawable.ic_pdf_bookmark, R.string.pdf_bookmark_add, BookmarkToggle(this, 1))
                layout.addView(bookmarkButton)
            }
            val moreButton = createControlButton(R.drawable.ic_pdf_more, R.string.pdf_more, MoreAction())
            // This listener replaces the one createControlButton set, so tapping the button runs
            // MoreClickListener.
            moreButton.setOnClickListener(MoreClickListener(this, moreButton))
            layout.addView(moreButton)
            controlsView = layout
            addView(
                layout,
                FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM),
            )
        }
    }

    /**
     * For vertical scrolling, finds the page under the top edge of the visible rect and how far
     * into it that edge sits. For example, with the top at 300 and a child from 100 to 1100, the
     * result is that page with 0.2.
     */
    fun getPageAndFraction(): Pair<Int, Float> {
        // Horizontal pages each fill the view, so the offset into the page is always 0.
        if (horizontal) return currentPage to 0f
        val visibleRect = pageList.visibleRect()
        val y = visibleRect.top
        val childRect = Rect()
        for (index in 0 until pageList.childCount) {
            val child = pageList.getChildAt(index)
            layoutManager.getDecoratedBoundsWithMargins(child, childRect)
            if (y >= childRect.top && y < childRect.bottom) {
                val page = pageList.getChildAdapterPosition(child)
                if (page != RecyclerView.NO_POSITION) {
                    // The height is kept at least 1 to avoid dividing by zero, and the result is
                    // clamped to 0..1.
                    val fraction = ((y - childRect.top) / childRect.height().coerceAtLeast(1))
                        .coerceIn(0f, 1f)
                    return page to fraction
                }
            }
        }
        // Used when no child spans the top edge, such as before the first layout.
        return currentPage to 0f
    }

    /**
     * The one load entry, run on executor: source gives the PDF file (PdfActionTask kind 1 for the
     * bundled document, DocumentLoadTask kind 2 for a copied stream), which PdfLoadTask kind 4
     * opens. A failed load shows the error and calls onError.
     */
    fun load(source: () -> Any?) = PdfLoadTask(4, source, this).run()

    /**
     * Copies on the calling thread in 64 KiB chunks. It throws IllegalStateException as soon as
     * destroyed is set, and IllegalArgumentException once the running total passes MAX_PDF_BYTES.
     * The size check comes before the write, so a chunk that crosses the limit is never written.
     */
    fun copyToFile(source: () -> InputStream, file: File) {
        source().use { input ->
            file.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                var total = 0L
                while (true) {
                    if (destroyed) error("cancelled")
                    val read = input.read(buffer)
                    if (read < 0) break
                    total += read
                    require(total <= MAX_PDF_BYTES) { "PDF exceeds 100 MB" }
                    output.write(buffer, 0, read)
                }
            }
        }
    }

    /**
     * At density 2.625, dp(8) is 21.0 and rounds to 21.
     */
    fun dp(value: Int) = (value * density).roundToInt()

    /**
     * Resolves the theme's ripple attribute. A resourceId of 0, meaning the attribute did not
     * resolve to a resource, gives a null background.
     */
    fun selectableBackground(borderless: Boolean): Drawable? {
        val value = TypedValue()
        context.theme.resolveAttribute(
            if (borderless) android.R.attr.selectableItemBackgroundBorderless
            else android.R.attr.selectableItemBackground,
            value,
            true,
        )
        return value.resourceId.takeIf { it != 0 }?.let(context::getDrawable)
    }

    inner class PageHolder(val pageView: PageView) : RecyclerView.ViewHolder(pageView) {
        /**
         * Volatile because render tasks compare it on the executor thread while reset() bumps it
         * on the main thread.
         */
        @Volatile
        var renderGeneration = 0

        @Volatile
        var tileGeneration = 0
        var renderFuture: Future<*>? = null
        var tileFuture: Future<*>? = null
        var pageIndex = RecyclerView.NO_POSITION

        /**
         * The generation is bumped before cancelling, so a task already running sees a mismatch.
         * cancel(false) does not interrupt it. The base bitmap is detached and the view
         * invalidated before recycle(), so the view never draws a recycled bitmap.
         */
        fun reset() {
            renderGeneration++
            renderFuture?.cancel(false)
            renderFuture = null
            resetTiles()
            renderExecutor.purge()
            val base = pageView.base
            pageView.base = null
            pageView.invalidate()
            base?.recycle()
        }

        /**
         * Same pattern as reset() for the zoom detail tile. detailScale returns to 0 and
         * detailRect is emptied, so the view draws no detail.
         */
        fun resetTiles() {
            tileGeneration++
            tileFuture?.cancel(false)
            tileFuture = null
            val detailRect = pageView.detailRect
            val detail = pageView.detail
            pageView.detail = null
            detailRect.setEmpty()
            pageView.detailScale = 0f
            pageView.invalidate()
            detail?.recycle()
        }
    }

    inner class PageAdapter : RecyclerView.Adapter<PageHolder>() {
        override fun getItemCount() = pageCount

        /**
         * In horizontal mode, fitWholePage is set on each page view, and each created holder is
         * added to holders.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PageHolder(
            PageView(context).apply {
                fitWholePage = horizontal
                elevation = 2f * density
            },
        ).also { holders.add(it) }

        /**
         * reset() runs before pageIndex changes, so the old page's bitmap is freed and its pending
         * work invalidated. In vertical mode, height is pageWidth times ratio, clamped to
         * 1..MAX_BITMAP_DIMENSION. For example, width 1064 with ratio 1.2941 gives 1376 px.
         */
        override fun onBindViewHolder(holder: PageHolder, position: Int) {
            val bound = holder.pageView
            holders.add(holder)
            holder.reset()
            holder.pageIndex = position
            val ratio = pageRatios.get(position) ?: defaultRatio
            bound.setRatio(ratio)
            bound.night = night
            // Horizontal pages fill the whole list. Vertical pages are as wide as the list, with
            // heights from their ratios.
            bound.layoutParams = if (horizontal) {
                RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.MATCH_PARENT)
            } else {
                RecyclerView.LayoutParams(
                    RecyclerView.LayoutParams.MATCH_PARENT,
                    (pageWidth * ratio).toInt().coerceIn(1, MAX_BITMAP_DIMENSION),
                )
            }.apply { setMargins(dp(8), dp(8), dp(8), dp(8)) }
            bound.contentDescription = context.getString(R.string.pdf_page_description, position + 1, pageCount)
            renderPage(this@PdfView, holder)
        }

        override fun onViewAttachedToWindow(holder: PageHolder) {
            // After a detach reset, both base and renderFuture are null, so a reattached page
            // renders again. A page whose render is still pending is left alone.
            if (holder.pageView.base == null && holder.renderFuture == null) renderPage(this@PdfView, holder)
        }

        /**
         * Frees a page's bitmaps while it is off screen.
         */
        override fun onViewDetachedFromWindow(holder: PageHolder) = holder.reset()

        /**
         * With pageIndex set to NO_POSITION, renderPage skips the holder until it is bound again.
         * It is also dropped from holders.
         */
        override fun onViewRecycled(holder: PageHolder) {
            holder.reset()
            holder.pageIndex = RecyclerView.NO_POSITION
            holders.remove(holder)
        }
    }

    /**
     * List width minus the 8 dp margin on each side, never below 1. A 1106 px list at density
     * 2.625 gives 1064.
     */
    val pageWidth get() = (pageList.width - dp(8) * 2).coerceAtLeast(1)

    /**
     * SNAP_TO_START lines up the target page's leading edge with the start of the list.
     */
    class PageScroller(context: Context) : LinearSmoothScroller(context) {
        override fun getVerticalSnapPreference() = LinearSmoothScroller.SNAP_TO_START
        override fun getHorizontalSnapPreference() = LinearSmoothScroller.SNAP_TO_START
    }

    /**
     * Scroll-bar fraction is offset / (range − extent). For example, offset 5000, range 22000 and
     * extent 2000 give 0.25. The bar fades in only for two or more pages and hides 1500 ms after
     * the last scroll.
     */
    fun refreshUi() {
        if (pageCount == 0) return
        updatePageLabel()
        showPageIndicator()
        val bar = scrollBar
        // A bar being dragged is left alone, so its fraction isn't overwritten while the user
        // holds it.
        if (bar != null && !bar.dragging) {
            val range = pageList.computeVerticalScrollRange() - pageList.computeVerticalScrollExtent()
            bar.fraction = if (range > 0) pageList.computeVerticalScrollOffset().toFloat() / range else 0f
            val hide = bar.hideRunnable
            if (bar.pageCount >= 2) {
                bar.removeCallbacks(hide)
                if (bar.alpha < 1f) bar.animate().alpha(1f).setDuration(120).start()
                bar.postDelayed(hide, 1500)
            }
        }
    }

    /**
     * Builds a 48 dp, tinted, borderless button that calls action on click.
     */
    fun createControlButton(icon: Int, label: Int, action: () -> Any?) =
        ImageButton(context).apply {
            setImageResource(icon)
            imageTintList = ColorStateList.valueOf(textColor)
            background = selectableBackground(true)
            contentDescription = context.getString(label)
            layoutParams = LinearLayout.LayoutParams(dp(48), dp(48))
            setOnClickListener { action() }
        }

    /**
     * Refreshes the indicator and toolbar text, enables or dims each arrow (alpha 0.38 at either
     * end), and updates the bookmark icon, tint and label.
     */
    fun updatePageLabel() {
        if (pageCount == 0) return
        val page = currentPage
        val label = context.getString(R.string.pdf_page_indicator, page + 1, pageCount)
        pageIndicator.text = label
        pageLabel?.text = label
        previousButton?.isEnabled = page > 0
        previousButton?.alpha = if (page > 0) 1f else 0.38f
        nextButton?.isEnabled = page + 1 < pageCount
        nextButton?.alpha = if (page + 1 < pageCount) 1f else 0.38f
        bookmarkButton?.let { button ->
            val marked = page in bookmarks
            button.setImageResource(if (marked) R.drawable.ic_pdf_bookmark_filled else R.drawable.ic_pdf_bookmark)
            button.imageTintList = ColorStateList.valueOf(if (marked) options.accentColor else textColor)
            button.contentDescription = context.getString(if (marked) R.string.pdf_bookmark_remove else R.string.pdf_bookmark_add)
        }
        // Fires onPageChanged once per change of page, not on every scroll frame.
        if (page != lastReportedPage) {
            lastReportedPage = page
            onPageChanged?.invoke(page)
        }
    }

    /**
     * The value is stored under "night", so the next PdfView built on the same storage starts with
     * it instead of options.nightMode.
     */
    fun setNight(value: Boolean) {
        night = value
        holders.forEach { it.pageView.night = value }
        updateBackground()
        storage.preferences?.edit()?.putBoolean("night", value)?.apply()
    }

    /**
     * Dark theme or night mode gives rgb(31, 32, 36). Otherwise the background is rgb(235, 237,
     * 241).
     */
    fun updateBackground() {
        val value = if (darkTheme || night) intArrayOf(32, 36, 31) else intArrayOf(237, 241, 235)
        setBackgroundColor(Color.rgb(value[2], value[0], value[1]))
    }

    fun getPageList(): RecyclerView = pageList

    fun getZoom(): Float = pageList.zoom

    fun getDetailTileCount() = holders.count { it.pageView.detail != null }

    fun getRenderedPageCount() = holders.count { it.pageView.base != null }

    /**
     * The target is clamped to valid pages. A one-page step without zoom scrolls smoothly, and
     * anything else jumps. For example, at page 4 with delta 1 it scrolls to 5. With 8 pages and
     * delta 10, it jumps to 7.
     */
    fun turnPage(delta: Int) {
        if (pageCount == 0) return
        val target = (currentPage + delta).coerceIn(0, pageCount - 1)
        if (abs(target - currentPage) > 1 || pageList.isZoomed()) jumpToPage(target)
        else layoutManager.startSmoothScroll(PageScroller(context).also { it.targetPosition = target })
    }

    /**
     * Debounces: each call cancels the pending run, so updateTask fires 120 ms after the last
     * call.
     */
    fun scheduleUpdate() {
        handler.removeCallbacks(updateTask)
        handler.postDelayed(updateTask, 120)
    }

    /**
     * The fraction is measured against the page height plus both margins, matching
     * getPageAndFraction. With width 1000, ratio 1.5 and 21 px margins, the span is 1542, and
     * fraction 0.2 gives an offset of −308.
     */
    fun scrollToPageOffset(fraction: Float, page: Int) {
        if (horizontal) {
            layoutManager.scrollToPosition(page)
            return
        }
        val pageHeight = (pageWidth * (pageRatios.get(page) ?: defaultRatio)).toInt()
        val offset = -(fraction * (dp(8) * 2 + pageHeight)).toInt()
        layoutManager.scrollToPositionWithOffset(page, offset)
    }

    /**
     * In vertical mode, only the pan along the scroll axis is cleared and zoom is kept. In
     * horizontal mode, the whole transform is reset. The page is clamped before scrolling.
     */
    fun jumpToPage(page: Int) {
        if (pageCount == 0) return
        if (horizontal) pageList.resetTransform() else pageList.apply {
            if (vertical) panY = 0f else panX = 0f
            invalidate()
        }
        val target = page.coerceIn(0, pageCount - 1)
        layoutManager.scrollToPositionWithOffset(target, 0)
        pageList.post(UpdateTask(this, 0))
    }

    fun getBookmarkedPages(): List<Int> = bookmarks.toList()

    /**
     * The position is read before super and before the new layout, while the old geometry still
     * holds. Restoring it is posted so it runs after the size change is handled, such as on
     * rotation.
     */
    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        val position = if (pageCount > 0 && oldw > 0) getPageAndFraction() else null
        super.onSizeChanged(w, h, oldw, oldh)
        if (position != null && (w != oldw || h != oldh)) {
            handler.post { scrollToPageOffset(position.second, position.first) }
        }
    }

    /**
     * Shows the indicator at full opacity and restarts the 1.5 s hide timer, cancelling any fade
     * in progress.
     */
    fun showPageIndicator() {
        // When a toolbar exists, the floating indicator stays hidden while the controls are shown.
        if (options.showPageIndicator && pageCount != 0 && (controlsView == null || !controlsShown)) {
            handler.removeCallbacks(hideIndicatorTask)
            pageIndicator.animate().cancel()
            pageIndicator.alpha = 1f
            handler.postDelayed(hideIndicatorTask, 1500)
        }
    }

    /**
     * The dialog theme follows darkTheme only, not night mode. The field starts with the current
     * 1-based page, fully selected, so typing replaces it.
     */
    fun showPageDialog() {
        if (pageCount == 0) return
        val theme = if (darkTheme) android.R.style.Theme_Material_Dialog_Alert
        else android.R.style.Theme_Material_Light_Dialog_Alert
        val input = EditText(ContextThemeWrapper(context, theme)).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            imeOptions = EditorInfo.IME_ACTION_GO
            hint = context.getString(R.string.pdf_page_indicator, 1, pageCount)
            setText((currentPage + 1).toString())
            selectAll()
        }
        val frame = FrameLayout(context).apply {
            setPadding(dp(24), dp(8), dp(24), 0)
            addView(input)
        }
        val dialog = AlertDialog.Builder(context, theme)
            .setTitle(R.string.pdf_go_to_page)
            .setView(frame)
            .setPositiveButton(R.string.pdf_go, null)
            .setNegativeButton(R.string.pdf_cancel, null)
            .create()
        val actions = PageDialogActions(input, this, dialog, 1)
        input.setOnEditorActionListener(PageJumpEditorListener(actions))
        dialog.setOnShowListener(PageJumpShowListener(dialog, actions))
        // Asks for the soft keyboard to open with the dialog.
        dialog.window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        dialog.show()
    }

    /**
     * A blank appName becomes "document". It is used as the share subject, chooser title and print
     * job name.
     */
    fun setDefaultActions(activity: ComponentActivity, onSave: ((File) -> Unit)?) {
        val name = options.appName.ifBlank { "document" }
        // FileProvider needs a provider declared with the authority "<package>.fileprovider".
        // Otherwise getUriForFile throws. The read grant flag lets the receiving app open the URI.
        onShare = { file ->
            val uri = FileProvider.getUriForFile(activity, "${activity.packageName}.fileprovider", file)
            activity.startActivity(Intent.createChooser(Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, name)
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            }, name))
        }
        onPrint = { file ->
            val printManager = activity.getSystemService(Context.PRINT_SERVICE) as PrintManager
            printManager.print(name, object : PrintDocumentAdapter() {
                // No page count is set on the info, and true reports the layout as changed on
                // every call.
                override fun onLayout(
                    oldAttributes: PrintAttributes?,
                    newAttributes: PrintAttributes,
                    cancellationSignal: CancellationSignal?,
                    callback: PrintDocumentAdapter.LayoutResultCallback,
                    extras: Bundle?,
                ) {
                    if (cancellationSignal?.isCanceled == true) {
                        callback.onLayoutCancelled()
                        return
                    }
                    callback.onLayoutFinished(
                        PrintDocumentInfo.Builder("$name.pdf")
                            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                            .build(),
                        true,
                    )
                }

                // Copies the whole file whatever ranges were requested and reports ALL_PAGES. Any
                // exception is passed to onWriteFailed with its message.
                override fun onWrite(
                    pages: Array<out PageRange>,
                    destination: ParcelFileDescriptor,
                    cancellationSignal: CancellationSignal?,
                    callback: PrintDocumentAdapter.WriteResultCallback,
                ) {
                    try {
                        file.inputStream().use { input ->
                            FileOutputStream(destination.fileDescriptor).use { output -> input.copyTo(output) }
                        }
                        callback.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (e: Exception) {
                        callback.onWriteFailed(e.message)
                    }
                }
            }, null)
        }
        // Assigned as given, so passing null clears any earlier save action.
        this.onSave = onSave
    }

    /**
     * Before a load, only a pending savedPage is carried over, so a restart during loading keeps
     * it. Fraction and night are written only once pages exist.
     */
    fun saveState(outState: Bundle) {
        if (pageCount == 0) {
            if (savedPage >= 0) outState.putInt(SAVED_PAGE, savedPage)
            return
        }
        val position = getPageAndFraction()
        outState.putInt(SAVED_PAGE, position.first)
        outState.putFloat(SAVED_FRACTION, position.second)
        outState.putBoolean(SAVED_NIGHT, night)
    }

    /**
     * Does nothing unless the page key is present. A missing fraction reads as 0f.
     */
    fun restoreState(savedInstanceState: Bundle?) {
        if (savedInstanceState == null || !savedInstanceState.containsKey(SAVED_PAGE)) return
        savedPage = savedInstanceState.getInt(SAVED_PAGE)
        savedFraction = savedInstanceState.getFloat(SAVED_FRACTION)
        if (savedInstanceState.containsKey(SAVED_NIGHT)) savedNight = savedInstanceState.getBoolean(SAVED_NIGHT)
    }

    /**
     * Persists only when rememberPage is on, a document is loaded and destroy() hasn't finished.
     * The fraction is clamped to 0..1.
     */
    fun saveScrollPosition() {
        if (!options.rememberPage || pageCount == 0 || destroyed) return
        val (page, fraction) = getPageAndFraction()
        storage.preferences?.edit()
            ?.putInt("page", page)
            ?.putFloat("pageFraction", fraction.coerceIn(0f, 1f))
            ?.apply()
    }

    /**
     * saveScrollPosition runs before destroyed is set, because it returns early afterwards.
     * Pending renders are cleared from the queue, and the close task is queued before shutdown().
     * The close task still runs, and later submits are rejected. Calling destroy() again returns
     * at once.
     */
    fun destroy() {
        if (destroyed) return
        saveScrollPosition()
        destroyed = true
        handler.removeCallbacks(updateTask)
        handler.removeCallbacks(hideIndicatorTask)
        holders.forEach(PageHolder::reset)
        holders.clear()
        pageList.adapter = null
        renderExecutor.queue.clear()
        renderExecutor.execute {
            renderer?.close()
            fileDescriptor?.close()
            tempFile?.delete()
        }
        renderExecutor.shutdown()
    }

    companion object {
        const val DEFAULT_PAGE = 0
        private const val SAVED_PAGE = "pdf_document_page"
        private const val SAVED_FRACTION = "pdf_document_fraction"
        private const val SAVED_NIGHT = "pdf_document_night"
        /**
         * 104,857,600 bytes, the limit copyToFile enforces.
         */
        private const val MAX_PDF_BYTES = 100L * 1024 * 1024
        /**
         * Upper bound on a vertical page's layout height, in pixels.
         */
        private const val MAX_BITMAP_DIMENSION = 100_000

        /**
         * Submits nothing if the view is destroyed, the list hasn't been measured (width 0) or the
         * holder is unbound. The generation is captured now, so a reset before the task runs
         * leaves it out of date. Height is the list height minus both margins.
         */
        @JvmStatic
        fun renderPage(view: PdfView, holder: PdfView.PageHolder) {
            if (!view.destroyed && view.pageList.width > 0 && holder.pageIndex >= 0) {
                val generation = holder.renderGeneration
                val page = holder.pageIndex
                val width = view.pageWidth
                val height = (view.pageList.height - view.dp(8) * 2).coerceAtLeast(1)
                holder.renderFuture = view.renderExecutor.submit(
                    PageRenderTask(view, holder, generation, page, width, height),
                )
            }
        }
    }
}
