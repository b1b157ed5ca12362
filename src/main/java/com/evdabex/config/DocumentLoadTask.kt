/*
 * Holds a deferred action whose kind chooses how first and second are cast and used. A wrong
 * pairing of kind and arguments fails with a ClassCastException when invoked.
 */
package com.evdabex.config

import app.pdf.PdfView

import java.io.File

/**
 * Deferred actions selected by [kind]: 0 runs an AdMobBridge task, 1 runs an AndroidAPI
 * task, any other kind copies the PDF source into a new cache file.
 */
class DocumentLoadTask(
    val kind: Int,
    val first: Any?,
    val second: Any?
) : () -> Any? {
    /**
     * Stores argument as first and api as second, with kind 1.
     */
    constructor(api: AndroidAPI, argument: String) : this(1, argument, api)

    override fun invoke(): Any? = when (kind) {
        0 -> AdMobBridge.runBridgeTask(second as AdMobBridge, first as String)
        1 -> AndroidAPI.runStringTask(second as AndroidAPI, first as String)
        else -> {
            val view = first as PdfView
            val source = second as PdfUriSupplier
            val out = File.createTempFile("pdf_document_", ".pdf", view.context.cacheDir)
            // Assigned before the copy, so the view refers to the file even if copying fails.
            view.tempFile = out
            view.copyToFile(source, out)
            out
        }
    }
}
