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
    public final int kind;
    public final Object uri;
    public final Object activity;
    public final Object file;
    public final Object fileName;

    public PdfPrintWriteRunnable(Object obj, Object obj2, Object obj3, Object obj4, int i9) {
        this.kind = i9;
        this.uri = obj;
        this.activity = obj2;
        this.file = obj3;
        this.fileName = obj4;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (this.kind) {
            case 0:
                ListenableFuture cameraProviderFuture = (ListenableFuture) this.uri;
                WebViewActivity webViewActivity = (WebViewActivity) this.activity;
                File file = (File) this.file;
                String str = (String) this.fileName;
                WebViewActivity.capturePhotoToFile(cameraProviderFuture, webViewActivity, file, str);
                return;
            // Copies the exported file into the print descriptor. Every outcome is posted to
            // PdfExporter.mainHandler rather than called on this thread.
            default:
                Object obj = this.uri;
                Object obj2 = this.activity;
                Object obj3 = this.file;
                Object obj4 = this.fileName;
                ParcelFileDescriptor parcelFileDescriptor = (ParcelFileDescriptor) obj;
                PdfExporter.ExportPrintAdapter exportPrintAdapter = (PdfExporter.ExportPrintAdapter) obj2;
                CancellationSignal cancellationSignal = (CancellationSignal) obj3;
                PrintDocumentAdapter.WriteResultCallback writeResultCallback = (PrintDocumentAdapter.WriteResultCallback) obj4;
                try {
                    FileOutputStream fileOutputStream = new FileOutputStream(parcelFileDescriptor.getFileDescriptor());
                    // a canceled write closes both streams but reports no finished write
                    boolean canceled = false;
                    try {
                        FileInputStream fileInputStream = new FileInputStream(exportPrintAdapter.file);
                        try {
                            // Reads 64 KiB per chunk. Cancellation is checked before each read, so
                            // a cancel stops the copy at the next chunk boundary.
                            byte[] bArr = new byte[65536];
                            while (true) {
                                if (cancellationSignal.isCanceled()) {
                                    PdfExporter.mainHandler.post(new TaskRunnable(8, writeResultCallback));
                                    canceled = true;
                                    break;
                                }
                                int read = fileInputStream.read(bArr);
                                // A negative count marks end of input. A read of 0 writes nothing
                                // and loops again.
                                if (read < 0) {
                                    break;
                                }
                                fileOutputStream.write(bArr, 0, read);
                            }
                        } catch (Throwable th) {
                            // The input stream is closed with the failure attached before
                            // the rethrow, so the original throwable keeps propagating.
                            CloseableKt.closeFinally(fileInputStream, th);
                            throw th;
                        }
                        fileInputStream.close();
                    } catch (Throwable th2) {
                        CloseableKt.closeFinally(fileOutputStream, th2);
                        throw th2;
                    }
                    // Closed only after the input stream, on both the normal path and the canceled
                    // path.
                    fileOutputStream.close();
                    if (!canceled) {
                        PdfExporter.mainHandler.post(() -> writeResultCallback.onWriteFinished(new PageRange[] { PageRange.ALL_PAGES }));
                    }
                    return;
                } catch (Exception e10) {
                    PdfExporter.mainHandler.post(new ViewRunnable(2, writeResultCallback, e10));
                    return;
                }
        }
    }
}
