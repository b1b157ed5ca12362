package app.pdf

import android.view.KeyEvent
import android.widget.TextView
import com.evdabex.config.PageDialogActions

/**
 * The keyboard's go action in the page-jump dialog validates and jumps, like the positive button.
 */
class PageJumpEditorListener(private val actions: PageDialogActions) : TextView.OnEditorActionListener {
    override fun onEditorAction(view: TextView?, actionId: Int, event: KeyEvent?): Boolean {
        actions()
        return true
    }
}
