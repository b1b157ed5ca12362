/*
 * Activity-result callback for a file chooser: it forwards the stored activity and the delivered
 * result to WebViewActivity.onFileChooserResult.
 */
package com.evdabex.config;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;

public final class WebViewMapCallback implements ActivityResultCallback<Object> {
    public final int kind; // 1 = onFileChooserResult (ActivityResult)
    public final WebViewActivity activity;
    public WebViewMapCallback(WebViewActivity activity, int kind) { this.kind = kind; this.activity = activity; }
    public void onActivityResult(Object result) {
        // The argument must be an ActivityResult. A
        // mismatch fails the cast.
        switch (kind) {
            // default is the only branch, so every kind, not only 1, reaches the file chooser
            // handler.
            default: WebViewActivity.onFileChooserResult(activity, (ActivityResult) result); break;
        }
    }
}
