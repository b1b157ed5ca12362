package app.pdf

import android.view.View
import android.widget.PopupMenu
import com.evdabex.config.R

/**
 * Opens the more menu under the button: night mode, and share, print and save where PdfView has
 * those actions and a loaded document.
 */
class MoreClickListener(private val view: PdfView, private val button: View) : View.OnClickListener {
    override fun onClick(clicked: View) {
        val file = view.documentFile
        val popup = PopupMenu(view.context, button)
        popup.menu.add(0, 0, 0, R.string.pdf_night_mode).setCheckable(true).setChecked(view.night)
        if (file != null) {
            if (view.onShare != null) popup.menu.add(0, 1, 1, R.string.pdf_share)
            if (view.onPrint != null) popup.menu.add(0, 2, 2, R.string.pdf_print)
            if (view.onSave != null) popup.menu.add(0, 3, 3, R.string.pdf_save)
        }
        popup.setOnMenuItemClickListener { item ->
            when (item.itemId) {
                0 -> view.setNight(!view.night)
                1 -> view.onShare?.invoke(file!!)
                2 -> view.onPrint?.invoke(file!!)
                3 -> view.onSave?.invoke(file!!)
            }
            true
        }
        popup.show()
    }
}
