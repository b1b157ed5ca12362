package app.pdf

import android.view.View
import com.evdabex.config.R

/**
 * Kind 0 runs after a failed load: the loading view shows the error and onError is called. Any
 * other kind fades the floating page indicator out.
 */
class HideIndicatorTask(private val view: PdfView, private val kind: Int) : Runnable {
    override fun run() {
        if (kind != 0) {
            view.pageIndicator.animate().alpha(0f).setDuration(150).start()
            return
        }
        if (view.destroyed) return
        view.progressBar.visibility = View.GONE
        view.loadingText.setText(R.string.pdf_load_failed)
        view.loadingLayout.visibility = View.VISIBLE
        view.onError?.invoke()
    }
}
