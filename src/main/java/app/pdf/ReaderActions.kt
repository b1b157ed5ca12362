package app.pdf

import com.evdabex.config.WebViewActivity
import java.io.File

/**
 * The embedded viewer's save: hands the document to the activity's save picker, named after the
 * app.
 */
class ReaderActions(private val activity: WebViewActivity, private val options: ReaderOptions) : (File) -> Unit {
    override fun invoke(file: File) = activity.onPdfFileReady(activity, PdfExportRequest(options.appName), file)
}
