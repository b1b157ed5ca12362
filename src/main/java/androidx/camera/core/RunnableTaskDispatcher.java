package androidx.camera.core;

import android.net.Uri;
import android.os.Handler;
import android.webkit.WebView;

import androidx.activity.ComponentActivity;
import androidx.camera.view.ViewTaskDispatcher;
import androidx.core.content.FileProvider;

import com.evdabex.config.AndroidAPI;
import com.evdabex.config.WebViewActivity;

import m5.FileCopier;
import m5.FileTreeWalker;
import m5.WalkDirection;

import java.io.File;
import java.util.concurrent.Executor;

import app.pdf.PdfExporter;

public final class RunnableTaskDispatcher implements Runnable {
    public final int type;
    public final Object first;
    public final Object second;
    public final Object third;

    public RunnableTaskDispatcher(Object first, Object second, Object third, int type) {
        this.type = type;
        this.first = first;
        this.second = second;
        this.third = third;
    }

    @Override
    public final void run() {
        switch (this.type) {
            case 0:
                ImageCapture.d((ImageCapture) this.first, (Executor) this.second, (ImageCapture.OnImageCapturedCallback) this.third);
                return;
            case 1:
                WebView webView = (WebView) this.first;
                AndroidAPI.sendToWebView(webView, (AndroidAPI) this.second, (String) this.third);
                return;
            case 2:
                WebViewActivity.pickFilePhoto$lambda$3$lambda$2((WebViewActivity) this.first, (Uri) this.second, (String) this.third);
                return;
            case 3:
                WebViewActivity.savePicturesFromBase64((File) this.first, (WebViewActivity) this.second, (String) this.third);
                return;
            default:
                ComponentActivity componentActivity = (ComponentActivity) this.first;
                String title = (String) this.second;
                File source = (File) this.third;
                Handler handler = PdfExporter.mainHandler;
                try {
                    File shareDir = new File(componentActivity.getCacheDir(), "pdf_share");
                    FileTreeWalker fileTreeWalker = new FileTreeWalker(shareDir, WalkDirection.BOTTOM_UP);
                    FileTreeWalker.WalkIterator it = fileTreeWalker.new WalkIterator();
                    boolean allDeleted = true;
                    // Clears earlier shared copies, deepest entries first, then copies the file in.
                    while (true) {
                        if (it.hasNext()) {
                            File entry = (File) it.next();
                            allDeleted = (entry.delete() || !entry.exists()) && allDeleted;
                        } else {
                            shareDir.mkdirs();
                            File target = new File(shareDir, PdfExporter.sanitizeTitle(title));
                            FileCopier.copyTo(source, target);
                            handler.post(new ViewTaskDispatcher(componentActivity, FileProvider.getUriForFile(componentActivity, componentActivity.getPackageName() + ".fileprovider", target), target, 2));
                            return;
                        }
                    }
                } catch (Exception e) {
                    handler.post(new PdfLoadTask(5, componentActivity, e));
                }
                return;
        }
    }
}
