/*
 * Chooses a deferred action by kind. Kind 0 runs the API task, and any other kind returns an open
 * stream to the bundled PDF asset, which the caller is left to close.
 */
package com.evdabex.config

import app.pdf.PdfView

/** Deferred actions selected by [kind]: 0 runs an AndroidAPI task, any other kind opens the bundled PDF asset. */
class PdfAssetWriter(
    val kind: Int,
    val target: Any?
) : () -> Any? {
    override fun invoke(): Any? = when (kind) {
        0 -> AndroidAPI.runApiTask(target as AndroidAPI)
        else -> (target as PdfView).context.assets.open("www/document.pdf")
    }
}
