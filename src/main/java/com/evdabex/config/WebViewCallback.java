package com.evdabex.config;

import android.net.Uri;
import android.view.View;

import insets.TransformListener;
import insets.WindowInsetsWrapper;

public final class WebViewCallback implements result.ObjectConsumer, TransformListener {
    public final int kind; // 0 = onDocumentPicked (Uri), 1 = handleTakePictureResult (Boolean)
    public final WebViewActivity activity;
    public WebViewCallback(WebViewActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    /**
     * The argument type follows kind: a Uri for 0, a Boolean for any other value. A null Boolean
     * throws on unboxing.
     */
    public void accept(Object arg1) {
        switch (kind) {
            case 0: WebViewActivity.onDocumentPicked(this.activity, (Uri) arg1); return;
            default: WebViewActivity.handleTakePictureResult(this.activity, ((Boolean) arg1).booleanValue()); return;
        }
    }
    /**
     * Inset handling ignores kind.
     */
    public WindowInsetsWrapper onApplyInsets(View v, WindowInsetsWrapper insets) { return WebViewActivity.applyWindowInsets(this.activity, v, insets); }
}
