/*
 * Holds a deferred action whose kind chooses how the three untyped arguments are cast. Kind 1
 * handles the PDF page-jump dialog.
 */
package com.evdabex.config

import android.app.AlertDialog
import android.widget.EditText

import app.pdf.PdfView

/**
 * Deferred actions selected by [kind]: every kind (callers pass 1)
 * validates the page number typed into the PDF jump dialog and jumps to it.
 */
class PageDialogActions(
    val first: Any?,
    val second: Any?,
    val third: Any?,
    val kind: Int,
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        else -> {
            val pageInput = first as EditText
            val view = second as PdfView
            val dialog = third as AlertDialog

            // Input is 1-based. For example, " 3 " with at least 3 pages jumps to index 2 and
            // dismisses the dialog, while "0", "abc" or a number above pageCount shows an error
            // and leaves the dialog open.
            val pageNumber = pageInput.text.toString().trim().toIntOrNull()
            if (pageNumber == null || pageNumber !in 1..view.pageCount) {
                pageInput.error = view.context.getString(R.string.pdf_invalid_page, view.pageCount)
            } else {
                view.jumpToPage(pageNumber - 1)
                dialog.dismiss()
            }
            Unit
        }
    }
}
