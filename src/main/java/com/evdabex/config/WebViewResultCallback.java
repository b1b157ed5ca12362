/*
 * Activity-result callback that hands the stored activity and the returned Uri to
 * WebViewActivity.onPdfSaveResult.
 */
package com.evdabex.config;

import android.net.Uri;

import androidx.activity.result.ActivityResultCallback;

public final class WebViewResultCallback implements ActivityResultCallback<Object> {
    public final int kind; // 1 = onPdfSaveResult (Uri)
    public final Object activity;
    public WebViewResultCallback(int kind, Object activity) { this.kind = kind; this.activity = activity; }
    /**
     * Every kind reaches the PDF save handler.
     */
    public void onActivityResult(Object uri) {
        switch (kind) {
            // A null result passes the Uri cast unchanged; a non-null value of another type throws
            // ClassCastException.
            default: WebViewActivity.onPdfSaveResult((WebViewActivity) activity, (Uri) uri); break;
        }
    }
}
