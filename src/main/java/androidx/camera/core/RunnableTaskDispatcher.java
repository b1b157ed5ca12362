/*
 * A Runnable whose type selects between two jobs. Type 1 forwards a string to a WebView through
 * AndroidAPI. Any other type prepares a PDF for sharing: it empties a cache subdirectory, copies
 * the source there under a sanitized title, and posts a ViewTaskDispatcher with a FileProvider URI
 * to the main handler. Failures are posted as a type-5 PdfLoadTask, which shows the export error.
 */
package androidx.camera.core;

import android.os.Handler;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.camera.view.ViewTaskDispatcher;
import androidx.core.content.FileProvider;

import com.evdabex.config.AndroidAPI;

import kotlin.io.FileTreeWalk;
import kotlin.io.FileWalkDirection;
import kotlin.io.FilesKt;

import java.io.File;
import java.util.Iterator;

import app.pdf.PdfExporter;

public final class RunnableTaskDispatcher implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    /**
     * Unlike the sibling dispatchers, this constructor takes type as its last argument.
     */
    public RunnableTaskDispatcher(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 1:
                WebView webView = (WebView) this.first;
                AndroidAPI.sendToWebView(webView, (AndroidAPI) this.second, (String) this.third);
                return;
            default:
                ComponentActivity componentActivity = (ComponentActivity) this.first;
                String title = (String) this.second;
                File source = (File) this.third;
                Handler handler = PdfExporter.mainHandler;
                try {
                    File shareDir = new File(componentActivity.getCacheDir(), "pdf_share");
                    // A bottom-up walk yields the contents of a directory before the directory
                    // itself, so each directory is already emptied when its delete runs; shareDir
                    // itself comes last.
                    FileTreeWalk fileTreeWalker = FilesKt.walk(shareDir, FileWalkDirection.BOTTOM_UP);
                    Iterator<File> it = fileTreeWalker.iterator();
                    boolean allDeleted = true;
                    // Clears earlier shared copies, deepest entries first, then copies the file in.
                    while (true) {
                        if (it.hasNext()) {
                            File entry = it.next();
                            // An entry counts as removed if delete succeeds or the entry no longer
                            // exists, and any one failure keeps allDeleted false from then on.
                            allDeleted = (entry.delete() || !entry.exists()) && allDeleted;
                        } else {
                            // Recreates the directory, which the walk may have deleted as its
                            // final entry.
                            shareDir.mkdirs();
                            File target = new File(shareDir, PdfExporter.sanitizeTitle(title));
                            // With overwrite false, a same-named file that survived the cleanup
                            // makes copyTo throw, and the catch reports it; 8192 is the copy
                            // buffer size.
                            FilesKt.copyTo(source, target, false, 8192);
                            // The authority is the package name plus ".fileprovider", which must
                            // match a declared provider, or getUriForFile throws
                            // IllegalArgumentException.
                            handler.post(new ViewTaskDispatcher(componentActivity, FileProvider.getUriForFile(componentActivity, componentActivity.getPackageName() + ".fileprovider", target), target, 2));
                            return;
                        }
                    }
                } catch (Exception e) {
                    // The error is shown through PdfLoadTask's default branch, which runs on the
                    // main handler.
                    handler.post(new PdfLoadTask(5, componentActivity, e));
                }
                return;
        }
    }
}
