package app.pdf

import android.app.AlertDialog
import android.content.DialogInterface
import com.evdabex.config.PageDialogActions

/**
 * Once shown, the positive button runs the page jump itself, so invalid input leaves the dialog
 * open.
 */
class PageJumpShowListener(private val dialog: AlertDialog, private val actions: PageDialogActions) :
    DialogInterface.OnShowListener {
    override fun onShow(shown: DialogInterface?) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener { actions() }
    }
}
