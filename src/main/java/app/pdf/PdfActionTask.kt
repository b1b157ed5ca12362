/*
 * Runs one of three actions on a PdfView, chosen by kind. Kind 0 calls turnPage with -1, and kind
 * 1 makes sure a copy of the PDF exists in app storage and returns that File. Any other kind
 * toggles the controls, or shows the page indicator when there are no controls or no pages. Every
 * branch except the file branch returns Unit.
 */
package app.pdf

import android.view.View
import com.evdabex.config.PdfAssetWriter
import com.evdabex.config.ViewRunnable
import java.io.File

internal class PdfActionTask(
    private val pdfView: PdfView,
    private val kind: Int
) : () -> Any {
    
    override fun invoke(): Any {
        when (kind) {
            0 -> {
                pdfView.turnPage(-1)
                return Unit
            }
            1 -> {
                val cacheDir = File(pdfView.context.filesDir, "pdfviewer")
                cacheDir.mkdirs()
                // The file name joins a fixed tag with the app's last update time, so an app
                // update changes the name. If the package lookup fails, the time stays 0.
                val tag = "asset_" + Integer.toHexString(269670167)
                var lastUpdateTime: Long = 0
                try {
                    lastUpdateTime = pdfView.context.packageManager.getPackageInfo(pdfView.context.packageName, 0).lastUpdateTime
                } catch (e: Exception) {
                    // Ignore
                }
                val finalName = "${tag}_${lastUpdateTime}.pdf"
                val finalFile = File(cacheDir, finalName)
                
                // When the file is missing or empty, every earlier asset_ file is deleted first.
                // The copy is then written to a .part file and renamed, so a partly written copy
                // never carries the final name.
                if (!finalFile.isFile || finalFile.length() <= 0L) {
                    val cachedFiles = cacheDir.listFiles()
                    if (cachedFiles != null) {
                        val toDelete = ArrayList<File>()
                        for (file in cachedFiles) {
                            if (file.name.startsWith("asset_")) {
                                toDelete.add(file)
                            }
                        }
                        for (file in toDelete) {
                            file.delete()
                        }
                    }
                    val partFile = File(cacheDir, finalName + ".part")
                    pdfView.copyToFile(PdfAssetWriter(1, pdfView), partFile)
                    if (!partFile.renameTo(finalFile)) {
                        throw IllegalStateException("Cannot store PDF")
                    }
                }
                return finalFile
            }
            else -> {
                val currentControls = pdfView.controlsView
                if (currentControls != null && pdfView.pageCount != 0) {
                    pdfView.controlsShown = !pdfView.controlsShown
                    currentControls.animate().cancel()
                    // Showing slides the controls into place, fades them in, cancels the pending
                    // indicator hide and fades the indicator out. Hiding slides the controls down
                    // by their height and fades them before an end action runs.
                    if (pdfView.controlsShown) {
                        currentControls.visibility = View.VISIBLE
                        currentControls.animate().translationY(0f).alpha(1f).setDuration(180L).start()
                        pdfView.handler.removeCallbacks(pdfView.hideIndicatorTask)
                        pdfView.pageIndicator.animate().alpha(0f).setDuration(150L).start()
                    } else {
                        currentControls.animate().translationY(currentControls.height.toFloat()).alpha(0f).setDuration(180L)
                            .withEndAction(ViewRunnable(1, pdfView, currentControls)).start()
                    }
                } else {
                    pdfView.showPageIndicator()
                }
                return Unit
            }
        }
    }
}
