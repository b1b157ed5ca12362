/*
 * Chooses a deferred action by kind. Every kind returns an open
 * stream to the bundled PDF asset, which the caller is left to close.
 */
package com.evdabex.config

import app.pdf.PdfView
import java.io.InputStream

/** Deferred actions selected by [kind]: kind 1 opens the bundled PDF asset. */
class PdfAssetWriter(
    val kind: Int,
    val target: Any?
) : () -> InputStream {
    override fun invoke(): InputStream = when (kind) {
        else -> (target as PdfView).context.assets.open("www/document.pdf")
    }
}
