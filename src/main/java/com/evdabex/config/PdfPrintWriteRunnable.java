package com.evdabex.config;

import android.net.Uri;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;
import android.print.PrintDocumentAdapter;

import androidx.activity.j_2;
import androidx.camera.core.impl.utils.futures.f_2;

import app.pdf.PdfExporter;

import c5.a_2;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

import y5.b0_2;

/**
 * Three deferred jobs in one class. The four Object fields change meaning with kind, so the
 * argument order of the generic constructor must follow the cast order in run().
 */
public final class PdfPrintWriteRunnable implements Runnable {
    public final int kind;
    public final Object uri;
    public final Object activity;
    public final Object file;
    public final Object fileName;

    /**
     * Always kind 1. The str argument is stored as fileName and str2 as file, matching the order
     * in which onDocumentCreated receives them.
     */
    public PdfPrintWriteRunnable(WebViewActivity webViewActivity, Uri uri, String str, String str2) {
        this.kind = 1;
        this.activity = webViewActivity;
        this.uri = uri;
        this.fileName = str;
        this.file = str2;
    }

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
                a_2 cameraProviderFuture = (a_2) this.uri;
                WebViewActivity webViewActivity = (WebViewActivity) this.activity;
                File file = (File) this.file;
                String str = (String) this.fileName;
                WebViewActivity.capturePhotoToFile(cameraProviderFuture, webViewActivity, file, str);
                return;
            case 1:
                WebViewActivity.onDocumentCreated((WebViewActivity) this.activity, (Uri) this.uri, (String) this.fileName, (String) this.file);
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
                                    PdfExporter.mainHandler.post(new f_2(8, writeResultCallback));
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
                            // The input stream is passed to b0_2.c along with the failure before
                            // the rethrow, so the original throwable keeps propagating.
                            b0_2.c(fileInputStream, th);
                            throw th;
                        }
                        fileInputStream.close();
                    } catch (Throwable th2) {
                        b0_2.c(fileOutputStream, th2);
                        throw th2;
                    }
                    // Closed only after the input stream, on both the normal path and the canceled
                    // path.
                    fileOutputStream.close();
                    if (!canceled) {
                        PdfExporter.mainHandler.post(new j_2(8, writeResultCallback));
                    }
                    return;
                } catch (Exception e10) {
                    PdfExporter.mainHandler.post(new ViewRunnable(2, writeResultCallback, e10));
                    return;
                }
        }
    }
}
