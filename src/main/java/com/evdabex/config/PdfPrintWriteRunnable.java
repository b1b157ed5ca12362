/*
 * Runs either a photo capture, which hands a camera provider future, activity, file and callback
 * id to WebViewActivity.capturePhotoToFile, or a print write, which copies an exported PDF file
 * into a print output descriptor. The copy runs on whatever thread calls run(), and its finished,
 * canceled or failed outcome is posted to PdfExporter.mainHandler for the WriteResultCallback.
 */
package com.evdabex.config;

import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintDocumentAdapter;

import androidx.camera.core.impl.utils.futures.TaskRunnable;

import app.pdf.PdfExporter;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import kotlin.io.CloseableKt;

/**
 * Two deferred jobs in one class. The four Object fields change meaning with kind, so the
 * argument order of the generic constructor must follow the cast order in run().
 */
public final class PdfPrintWriteRunnable implements Runnable {
    /**
     * 0 selects photo capture, and every other value selects the print write.
     */
    public final int kind;
    /**
     * Camera provider future for kind 0 and destination ParcelFileDescriptor otherwise; second
     * through fourth likewise switch between activity, file and callback id, and adapter,
     * cancellation signal and write callback.
     */
    public final Object first;
    public final Object second;
    public final Object third;
    public final Object fourth;

    public PdfPrintWriteRunnable(Object first, Object second, Object third, Object fourth, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
        this.fourth = fourth;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ListenableFuture cameraProviderFuture = (ListenableFuture) this.first;
                WebViewActivity webViewActivity = (WebViewActivity) this.second;
                File file = (File) this.third;
                String callbackId = (String) this.fourth;
                WebViewActivity.capturePhotoToFile(cameraProviderFuture, webViewActivity, file, callbackId);
                return;
            default:
                ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) this.first;
                PdfExporter.ExportPrintAdapter exportPrintAdapter = (PdfExporter.ExportPrintAdapter) this.second;
                CancellationSignal cancellationSignal = (CancellationSignal) this.third;
                PrintDocumentAdapter.WriteResultCallback writeResultCallback = (PrintDocumentAdapter.WriteResultCallback) this.fourth;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    // a canceled write closes both streams but reports no finished write
                    boolean canceled = false;
                    try {
                        FileInputStream fileInputStream = new FileInputStream(exportPrintAdapter.file);
                        try {
                            // Copies in chunks of at most 65536 bytes. Cancellation is checked
                            // before each read, so once a cancel is seen no further chunk is
                            // written, though bytes already written stay in the output.
                            byte[] buffer = new byte[65536];
                            while (true) {
                                if (cancellationSignal.isCanceled()) {
                                    PdfExporter.mainHandler.post(new TaskRunnable(8, writeResultCallback));
                                    canceled = true;
                                    break;
                                }
                                int read = fileInputStream.read(buffer);
                                // read returns -1 only at end of file, which ends the copy
                                // normally.
                                if (read < 0) {
                                    break;
                                }
                                fileOutputStream.write(buffer, 0, read);
                            }
                        } catch (Throwable copyError) {
                            // The input stream is closed with the failure attached before
                            // the rethrow, so the original throwable keeps propagating.
                            CloseableKt.closeFinally(fileInputStream, copyError);
                            throw copyError;
                        }
                        fileInputStream.close();
                    } catch (Throwable streamError) {
                        CloseableKt.closeFinally(fileOutputStream, streamError);
                        throw streamError;
                    }
                    // Both streams are closed before any result is posted, so a failing close is
                    // reported through the error path rather than as a finished write.
                    fileOutputStream.close();
                    if (!canceled) {
                        // Reports every page as written, using PageRange.ALL_PAGES.
                        PdfExporter.mainHandler.post(() -> writeResultCallback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES }));
                    }
                    return;
                } catch (Exception error) {
                    PdfExporter.mainHandler.post(new ViewRunnable(2, writeResultCallback, error));
                    return;
                }
        }
    }
}
