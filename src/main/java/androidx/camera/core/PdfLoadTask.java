/*
 * A Runnable whose type code selects one of two jobs. Type 4 gets a File from a supplier and opens
 * it with PdfRenderer. It then measures page shapes and posts either a ViewStateRestorer or a
 * HideIndicatorTask to the view's handler. Any other type shows an export error for the activity
 * and exception held in the two object slots.
 */
package androidx.camera.core;

import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.util.SparseArray;

import androidx.activity.ComponentActivity;

import java.io.File;

import kotlin.jvm.functions.Function0;

import app.pdf.HideIndicatorTask;
import app.pdf.PdfExporter;
import app.pdf.PdfView;
import app.pdf.ViewStateRestorer;

import kotlin.jdk7.AutoCloseableKt;

public final class PdfLoadTask implements Runnable {
    /**
     * The meaning and cast of first and second depend on type.
     */
    public final int type;
    public final Object first;
    public final Object second;

    public PdfLoadTask(int type, Object first, Object second) {
        this.type = type;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.type) {
            case 4: {
                Function0 action = (Function0) this.first;
                PdfView pdfView = (PdfView) this.second;
                try {
                    File file = (File) action.invoke();
                    // Checked here and again before each page, so a destroyed view stops the work
                    // early; the exception ends up in the catch below.
                    if (pdfView.destroyed) {
                        throw new IllegalStateException("cancelled");
                    }
                    ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
                    // The descriptor and renderer are stored on the view before the page count is
                    // validated, and this method does not close them.
                    pdfView.fileDescriptor = descriptor;
                    PdfRenderer pdfRenderer = new PdfRenderer(descriptor);
                    pdfView.renderer = pdfRenderer;
                    int pageCount = pdfRenderer.getPageCount();
                    if (pageCount <= 0) {
                        throw new IllegalArgumentException("Empty PDF");
                    }
                    // Height-to-width ratio of each of the first pages, at most 300 of them
                    SparseArray ratios = new SparseArray();
                    // For example, a 1000-page file measures only pages 0 to 299, while the full
                    // count of 1000 still goes to the restorer.
                    int pageLimit = Math.min(pageCount, 300);
                    for (int i = 0; i < pageLimit; i++) {
                        if (pdfView.destroyed) {
                            throw new IllegalStateException("cancelled");
                        }
                        PdfRenderer.Page page = pdfRenderer.openPage(i);
                        try {
                            double height = page.getHeight();
                            double width = page.getWidth();
                            // Clamps the width to at least 1 to avoid dividing by zero, so a page
                            // 0 wide and 500 high gets the ratio 500.0.
                            if (width < 1.0d) {
                                width = 1.0d;
                            }
                            ratios.put(i, height / width);
                        } catch (Throwable error) {
                            // Closes the page and attaches any failure from close as a suppressed
                            // exception, then rethrows the original error.
                            AutoCloseableKt.closeFinally(page, error);
                            throw error;
                        }
                        // Closes each page before the next is opened, because PdfRenderer allows
                        // only one open page at a time.
                        AutoCloseableKt.closeFinally(page, null);
                    }
                    pdfView.handler.post(new ViewStateRestorer(pdfView, file, pageCount, ratios));
                    return;
                } catch (Exception e) {
                    // Cancellation, an empty PDF and I/O failures are all logged, and a
                    // HideIndicatorTask is posted instead of the restorer.
                    Log.w("PdfDocumentView", "Cannot open PDF", e);
                    pdfView.handler.post(new HideIndicatorTask(pdfView, 0));
                    return;
                }
            }
            default:
                // Reached with type 5 from RunnableTaskDispatcher when copying a PDF for sharing
                // fails.
                PdfExporter.showExportError((ComponentActivity) this.first, (Exception) this.second);
                return;
        }
    }
}
