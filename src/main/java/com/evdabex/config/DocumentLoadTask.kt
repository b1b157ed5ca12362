/*
 * Holds a deferred action whose kind chooses how first and second are cast and used. A wrong
 * pairing of kind and arguments fails with a ClassCastException when invoked.
 */
package com.evdabex.config

import app.pdf.PdfView

import java.io.File
import java.io.InputStream

/**
 * Deferred actions selected by [kind]: kind 2 copies the PDF stream source into a new cache file
 * and returns that file.
 */
class DocumentLoadTask(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        else -> {
            val view = first as PdfView
            @Suppress("UNCHECKED_CAST")
            val source = second as () -> InputStream
            val out = File.createTempFile("pdf_document_", ".pdf", view.context.cacheDir)
            // Assigned before the copy, so the view refers to the file even if copying fails.
            view.tempFile = out
            view.copyToFile(source, out)
            out
        }
    }
}
