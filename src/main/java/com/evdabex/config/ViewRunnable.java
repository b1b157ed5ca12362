package com.evdabex.config;

import android.print.PrintDocumentAdapter;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.LinearLayout;

import app.pdf.PdfView;

public final class ViewRunnable implements Runnable {
    public final int kind; // 0 = handle a permission request, 1 = hide the top bar, 2 = report a failed print write
    public final Object x;
    public final Object y;
    public ViewRunnable(int kind, Object x, Object y) { this.kind = kind; this.x = x; this.y = y; }
    @Override
    public void run() {
        switch (kind) {
            case 0: WebViewActivity.handlePermissionRequest((PermissionRequest) x, (WebViewActivity) y); break;
            case 1: {
                PdfView view = (PdfView) x;
                LinearLayout topBar = (LinearLayout) y;
                // The top bar stays visible while the view is at its start.
                if (!view.atStart) {
                    topBar.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // Any kind from 2 up treats x as the write callback and y as the exception whose
            // message is passed to onWriteFailed.
            default: ((PrintDocumentAdapter.WriteResultCallback) x).onWriteFailed(((Exception) y).getMessage()); break;
        }
    }
}
