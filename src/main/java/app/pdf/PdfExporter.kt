package app.pdf

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.util.Log
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.camera.core.processing.ExportRunnable
import com.evdabex.config.PdfPrintWriteRunnable
import com.evdabex.config.R
import java.io.File

/**
 * Saving, naming and printing an exported PDF. Copies run on their own thread and report on
 * mainHandler.
 */
object PdfExporter {
    @JvmField
    val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Copies file into the document the user picked at uri, then toasts the outcome.
     */
    @JvmStatic
    fun saveDocument(context: Context, file: File, uri: Uri) = Thread(ExportRunnable(context, uri, file, 3)).start()

    /**
     * A file name for title: characters that file systems reject become "_", a blank title becomes
     * "document", and ".pdf" is added unless present. "a/b: c" gives "a_b_ c.pdf".
     */
    @JvmStatic
    fun sanitizeTitle(title: String): String {
        val name = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), "_").trim().ifBlank { "document" }
        return if (name.endsWith(".pdf", true)) name else "$name.pdf"
    }

    @JvmStatic
    fun suggestedFileName(title: String) = sanitizeTitle(title)

    @JvmStatic
    fun showExportError(activity: ComponentActivity, error: Exception) {
        Log.w("PdfExport", "Export failed", error)
        Toast.makeText(activity, R.string.pdf_save_failed, Toast.LENGTH_SHORT).show()
    }

    /**
     * Prints file as one document; the copy into the printer's descriptor runs off the main thread.
     */
    class ExportPrintAdapter(@JvmField val file: File, private val name: String) : PrintDocumentAdapter() {
        override fun onLayout(
            oldAttributes: PrintAttributes?,
            newAttributes: PrintAttributes,
            cancellationSignal: CancellationSignal?,
            callback: LayoutResultCallback,
            extras: Bundle?,
        ) {
            if (cancellationSignal?.isCanceled == true) {
                callback.onLayoutCancelled()
                return
            }
            callback.onLayoutFinished(
                PrintDocumentInfo.Builder(sanitizeTitle(name)).setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT).build(),
                true,
            )
        }

        override fun onWrite(
            pages: Array<out PageRange>,
            destination: ParcelFileDescriptor,
            cancellationSignal: CancellationSignal?,
            callback: WriteResultCallback,
        ) = Thread(PdfPrintWriteRunnable(destination, this, cancellationSignal, callback, 2)).start()
    }
}
