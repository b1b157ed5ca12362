package com.evdabex.config;

import android.print.PrintDocumentAdapter;
import android.view.View;
import android.webkit.PermissionRequest;
import android.widget.LinearLayout;

import app.pdf.PdfView;

public final class ViewRunnable implements Runnable {
    public final int kind; // 0 = handle a permission request, 1 = hide the PDF controls, 2 = report a failed print write
    public final Object first;
    public final Object second;
    public ViewRunnable(int kind, Object first, Object second) { this.kind = kind; this.first = first; this.second = second; }
    @Override
    public void run() {
        switch (kind) {
            case 0: WebViewActivity.handlePermissionRequest((PermissionRequest) first, (WebViewActivity) second); break;
            case 1: {
                PdfView view = (PdfView) first;
                LinearLayout controls = (LinearLayout) second;
                // The controls stay visible when they were shown again while hiding.
                if (!view.controlsShown) {
                    controls.setVisibility(View.INVISIBLE);
                }
                break;
            }
            // Any kind from 2 up treats first as the write callback and second as the exception
            // whose message is passed to onWriteFailed.
            default: ((PrintDocumentAdapter.WriteResultCallback) first).onWriteFailed(((Exception) second).getMessage()); break;
        }
    }
}
