/*
 * Robolectric tests for PdfActivity, for WebViewActivity in pdf mode and for the name helpers of
 * PdfExporter. Each test builds a small PDF with pdf, opens it either from a FileProvider Uri or
 * as the bundled document.pdf asset, and then polls the main looper with waitFor until the PdfView
 * shows the expected state. The more menu, the save picker and the print path are driven through
 * Robolectric shadows. Printer.jobs and the FileProvider root cache are static, so they are
 * cleared around each test.
 */
package app.pdf

import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.os.CancellationSignal
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintJob
import android.print.PrintManager
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.PopupMenu
import androidx.core.content.FileProvider
import com.evdabex.config.PdfActivity
import com.evdabex.config.TestApp
import com.evdabex.config.WebViewActivity
import java.io.ByteArrayOutputStream
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowToast

/** PdfActivity and the embedded PDF mode, then the viewer's rules. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PdfTest.Printer::class])
class PdfTest {
    /** Keeps the print jobs handed to PrintManager (the host has no print service). */
    @Implements(PrintManager::class)
    class Printer {
        /**
         * Replaces PrintManager.print: it records the job name and adapter, and returns null
         * instead of a PrintJob.
         */
        @Implementation
        fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob? {
            jobs += name to adapter
            return null
        }

        companion object {
            /**
             * Lives in the companion, so it outlives a single test; reset clears it after each
             * one.
             */
            val jobs = mutableListOf<Pair<String, PrintDocumentAdapter>>()
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /** A PDF of [pages] pages, as plain objects (the renderer stand-in reads no xref). */
    private fun pdf(pages: Int) = buildString {
        // Catalog object 1 points to the page tree in object 2, and the pages follow from object
        // 3. With pages = 2, Kids is "[3 0 R 4 0 R]" and objects 3 and 4 are 200x400 pages.
        append("%PDF-1.4\n1 0 obj << /Type /Catalog /Pages 2 0 R >> endobj\n")
        append("2 0 obj << /Type /Pages /Count $pages /Kids [${(3 until 3 + pages).joinToString(" ") { "$it 0 R" }}] >> endobj\n")
        for (page in 3 until 3 + pages) append("$page 0 obj << /Type /Page /Parent 2 0 R /MediaBox [0 0 200 400] >> endobj\n")
        append("trailer << /Root 1 0 R >>\n%%EOF\n")
    }.toByteArray(Charsets.ISO_8859_1)

    /**
     * Runs up to 300 rounds: each round advances the main looper by 50 ms of clock time, then
     * sleeps 10 ms so background loading threads can progress. That is about 15 s of looper time
     * before the test fails.
     */
    private fun waitFor(what: String, done: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (done()) return
            Thread.sleep(10)
        }
        fail("timed out waiting for $what")
    }

    /**
     * Depth-first search through child order; returns the first view of the given type, the root
     * included.
     */
    private fun <T : View> View.find(type: Class<T>): T? = when {
        type.isInstance(this) -> type.cast(this)
        this is ViewGroup -> (0 until childCount).firstNotNullOfOrNull { getChildAt(it).find(type) }
        else -> null
    }

    /**
     * Throws if the activity shows no PdfView.
     */
    private fun pdfView(activity: Activity) = activity.window.decorView.find(PdfView::class.java)!!

    /**
     * A missing pageLabel gives the text "null", so waits on a label simply keep polling.
     */
    private fun label(view: PdfView) = view.pageLabel?.text.toString()

    private fun openPdfActivity(bytes: ByteArray): PdfActivity {
        // The file name "two.pdf" is the name the save picker and the print job are expected to
        // carry.
        val file = File(app.filesDir, "two.pdf").apply { writeBytes(bytes) }
        val uri = FileProvider.getUriForFile(app, "${app.packageName}.fileprovider", file)
        return Robolectric.buildActivity(PdfActivity::class.java, Intent(app, PdfActivity::class.java).setData(uri)).setup().get()
    }

    /** Opens the more menu and picks [item] (0 night, 1 share, 2 print, 3 save); false when absent. */
    private fun more(view: PdfView, item: Int): Boolean {
        // The more button is the last child of the controls bar. The item numbers passed in are
        // used as menu item ids, so findItem returns null for an item the viewer did not add.
        view.controlsView!!.let { it.getChildAt(it.childCount - 1) }.performClick()
        val popup: PopupMenu = ShadowPopupMenu.getLatestPopupMenu()
        val menuItem = popup.menu.findItem(item) ?: return false
        shadowOf(popup).onMenuItemClickListener.onMenuItemClick(menuItem)
        return true
    }

    /** Answers the document picker with a Uri and returns what the app wrote there. */
    private fun answerSavePicker(activity: Activity, expectedName: String, size: Int): ByteArray {
        // Peeks rather than pops, so the request intent stays available for receiveResult.
        val request = shadowOf(activity).peekNextStartedActivityForResult()
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.intent.action)
        assertEquals(expectedName, request.intent.getStringExtra(Intent.EXTRA_TITLE))
        // nanoTime keeps each target Uri distinct, so two saves in one test never share a
        // registered stream.
        val target = Uri.parse("content://picked/${System.nanoTime()}.pdf")
        val out = ByteArrayOutputStream()
        shadowOf(app.contentResolver).registerOutputStream(target, out)
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(target))
        // Waits for both the full byte count and the toast, because the write finishes off the
        // main thread.
        waitFor("the save") { out.size() == size && ShadowToast.getTextOfLatestToast() == "PDF saved" }
        return out.toByteArray()
    }

    /** FileProvider keeps its roots in a static cache, which would hold an earlier test's data dir. */
    @Before fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After fun reset() {
        // Printer.jobs is static, so without this clear the single() check would see jobs from
        // earlier tests.
        Printer.jobs.clear()
    }

    @Test
    fun pdfActivityShowsPagesAndSavesSharesPrints() {
        val bytes = pdf(2)
        val activity = openPdfActivity(bytes)
        val view = pdfView(activity)
        // pageCount alone is not enough: the label shows when the first page has been laid out.
        waitFor("the first page") { view.pageCount == 2 && label(view) == "1 / 2" }
        view.nextButton!!.performClick()
        waitFor("the second page") { label(view) == "2 / 2" }

        // Item 3 is save; the suggested title comes from the opened file's name.
        assertTrue(more(view, 3))
        assertArrayEquals(bytes, answerSavePicker(activity, "two.pdf", bytes.size))

        assertTrue(more(view, 1))
        // Share starts a chooser, and the ACTION_SEND intent is carried inside it as EXTRA_INTENT.
        val chooser = shadowOf(activity).nextStartedActivity
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        val shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("${app.packageName}.fileprovider", shared.authority)
        // Reading the shared Uri back through the content resolver proves it serves the same
        // bytes.
        assertArrayEquals(bytes, app.contentResolver.openInputStream(shared)!!.use { it.readBytes() })

        assertTrue(more(view, 2))
        val (name, adapter) = Printer.jobs.single()
        assertEquals("two.pdf", name)
        val printed = File(app.cacheDir, "printed.pdf")
        var finished = false
        ParcelFileDescriptor.open(printed, ParcelFileDescriptor.MODE_CREATE or ParcelFileDescriptor.MODE_WRITE_ONLY).use {
            // onWrite must call onWriteFinished before it returns, since finished is checked right
            // afterwards.
            adapter.onWrite(arrayOf(PageRange.ALL_PAGES), it, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                override fun onWriteFinished(pages: Array<out PageRange>) { finished = true }
            })
        }
        assertTrue(finished)
        assertArrayEquals(bytes, printed.readBytes())
    }

    @Test
    fun embeddedPdfModeUsesReaderOptionsAndExportsOnlyWhenAllowed() {
        val bytes = pdf(2)
        TestApp.addAsset("document.pdf", bytes)
        // startPage 2 opens on the last page, nightMode "on" sets night, and bookmarks false
        // leaves no bookmark button.
        TestApp.useConfig("""{"mode":"pdf","pdfReader":{"startPage":2,"nightMode":"on","bookmarks":false,"allowExport":true}}""")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val view = pdfView(activity)
        waitFor("the start page") { view.pageCount == 2 && label(view) == "2 / 2" }
        // In pdf mode the WebView is hidden and the PdfView takes its place.
        assertEquals(View.GONE, activity.getWebView().visibility)
        assertTrue(view.night)
        assertNull(view.bookmarkButton)
        assertTrue(more(view, 3))
        assertArrayEquals(bytes, answerSavePicker(activity, "HTML Template.pdf", bytes.size))

        // A second activity with allowExport false must not offer the save item at all.
        TestApp.useConfig("""{"mode":"pdf","pdfReader":{"allowExport":false}}""")
        val other = pdfView(Robolectric.buildActivity(WebViewActivity::class.java).setup().get())
        waitFor("the document") { other.pageCount == 2 }
        assertFalse(more(other, 3))
    }

    @Test
    fun pageJumpDialogKeepsInvalidPagesAndJumpsToValidOnes() {
        val view = pdfView(openPdfActivity(pdf(2)))
        waitFor("the document") { label(view) == "1 / 2" }
        view.pageLabel!!.performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        val input = dialog.window!!.decorView.find(EditText::class.java)!!
        assertEquals("1", input.text.toString())
        // Covers below range, above range, not a number and empty. Each keeps the dialog open and
        // sets the same range error on the input.
        for (bad in listOf("0", "3", "two", "")) {
            input.setText(bad)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
            assertTrue(bad, dialog.isShowing)
            assertEquals("Enter a page from 1 to 2", input.error?.toString())
        }
        // Surrounding spaces are accepted, so the input is trimmed before it is parsed.
        input.setText(" 2 ")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        assertFalse(dialog.isShowing)
        waitFor("the jump") { label(view) == "2 / 2" }
    }

    @Test
    fun namedDocumentRemembersBookmarksAndPage() {
        TestApp.addAsset("document.pdf", pdf(2))
        TestApp.useConfig("""{"mode":"pdf"}""")
        // Kept as a controller so the activity can be driven through pause, stop and destroy,
        // which stores the page and bookmarks.
        val first = Robolectric.buildActivity(WebViewActivity::class.java).setup()
        val view = pdfView(first.get())
        waitFor("the document") { label(view) == "1 / 2" }
        view.bookmarkButton!!.performClick()
        assertEquals("Bookmarked page 1", ShadowToast.getTextOfLatestToast())
        view.nextButton!!.performClick()
        waitFor("the second page") { label(view) == "2 / 2" }
        first.pause().stop().destroy()

        // A new start (no saved state) reopens at the remembered page with the bookmark.
        val again = pdfView(Robolectric.buildActivity(WebViewActivity::class.java).setup().get())
        waitFor("the remembered page") { label(again) == "2 / 2" }
        // Bookmarks are stored as zero-based indices, so page 1 is 0. Page 2 is not bookmarked,
        // hence "Add bookmark".
        assertEquals(listOf(0), again.getBookmarkedPages())
        assertEquals("Add bookmark", again.bookmarkButton!!.contentDescription)
        again.jumpToPage(0)
        waitFor("the first page") { label(again) == "1 / 2" }
        assertEquals("Remove bookmark", again.bookmarkButton!!.contentDescription)
        again.bookmarkButton!!.performClick()
        assertEquals("Bookmark removed", ShadowToast.getTextOfLatestToast())
        // Removing the last bookmark stores an empty string rather than deleting the key.
        assertEquals("", again.storage.preferences!!.getString("bookmarks", null))
    }

    @Test
    fun unreadablePdfShowsTheErrorStateAndCallsOnError() {
        // Bytes with no PDF header leave the view with no pages, the progress bar hidden and the
        // error text shown.
        val view = pdfView(openPdfActivity("not a pdf".toByteArray()))
        waitFor("the error") { view.loadingText.text == "The PDF could not be opened" }
        assertEquals(View.GONE, view.progressBar.visibility)
        assertEquals(0, view.pageCount)

        // Embedded mode: an empty document ends in onError, which takes the splash down.
        TestApp.addAsset("document.pdf", ByteArray(0))
        TestApp.useConfig("""{"mode":"pdf","hasSplash":true,"splashFadeOut":false}""")
        val activity = Robolectric.buildActivity(WebViewActivity::class.java).setup().get()
        val embedded = pdfView(activity)
        waitFor("the error") { embedded.loadingText.text == "The PDF could not be opened" }
        assertEquals(View.GONE, activity.findViewById<View>(com.evdabex.config.R.id.splash_container).visibility)
    }

    @Test
    fun exportNamesAreSafeFileNames() {
        // Slash and colon become "_" and ".pdf" is appended; a blank title falls back to
        // "document.pdf".
        assertEquals("a_b_ c.pdf", PdfExporter.sanitizeTitle("a/b: c"))
        assertEquals("document.pdf", PdfExporter.sanitizeTitle("   "))
        // An existing extension is kept whatever its case, so no second ".pdf" is added.
        assertEquals("Report.PDF", PdfExporter.sanitizeTitle("Report.PDF"))
        // Newline, "*", "?", "<" and ">" are each replaced by "_" as well.
        assertEquals("x_y_z_.pdf", PdfExporter.suggestedFileName("x\ny*z?"))
        assertEquals("_q_.pdf", PdfExporter.suggestedFileName("<q>"))
    }
}
