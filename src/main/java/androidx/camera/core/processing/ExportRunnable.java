/*
 * Whatever kind holds, run takes the default branch: it opens the Uri for writing through the
 * context's content resolver, copies the file into it in 64 KiB chunks, closes both streams, and
 * posts a WebPermissionRunnable with the context and a saved flag to PdfExporter.mainHandler.
 * Saved is true only when a stream opened and the copy finished; an Exception anywhere in opening,
 * copying or closing is logged and leaves it false.
 */
package androidx.camera.core.processing;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.evdabex.config.WebPermissionRunnable;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;

import app.pdf.PdfExporter;

import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;

/**
 * Copies a file into a content Uri and reports whether it was saved.
 */
public final class ExportRunnable implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;
    public final Object third;

    public ExportRunnable(Object first, Object second, Object third, int kind) {
        this.kind = kind;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    public final void run() {
        boolean saved = false;
        switch (this.kind) {
            default:
                Context context = (Context) this.first;
                Uri uri = (Uri) this.second;
                File file = (File) this.third;
                Long bytesCopied = null;
                try {
                    OutputStream output = context.getContentResolver().openOutputStream(uri, "w");
                    // A null stream skips the copy, so bytesCopied stays null and saved stays
                    // false.
                    if (output != null) {
                        try {
                            FileInputStream input = new FileInputStream(file);
                            long count;
                            try {
                                count = ByteStreamsKt.copyTo(input, output, 65536);
                            } catch (Throwable copyError) {
                                // closeFinally closes the stream and attaches any close failure to
                                // the copy error as suppressed before it is rethrown.
                                CloseableKt.closeFinally(input, copyError);
                                throw copyError;
                            }
                            input.close();
                            bytesCopied = Long.valueOf(count);
                        } catch (Throwable streamError) {
                            CloseableKt.closeFinally(output, streamError);
                            throw streamError;
                        }
                        output.close();
                    }
                    if (bytesCopied != null) {
                        saved = true;
                    }
                } catch (Exception e) {
                    Log.w("PdfExport", "Save failed", e);
                }
                // Posted after the try block, so the result reaches the main handler on success
                // and on a caught failure alike.
                PdfExporter.mainHandler.post(new WebPermissionRunnable(context, saved));
                return;
        }
    }
}
