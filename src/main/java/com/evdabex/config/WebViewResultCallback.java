package com.evdabex.config;

import android.net.Uri;

import androidx.activity.f0_2;

import functions.ConsentStateHolder;

public final class WebViewResultCallback implements result.ObjectConsumer, ConsentStateHolder {
    public final int kind; // 0 = onPermissionResult (Boolean), 1 = onPdfSaveResult (Uri), 2 = configureActivityResult
    public final Object activity;
    public WebViewResultCallback(int kind, Object activity) { this.kind = kind; this.activity = activity; }
    /**
     * accept singles out only kind 0. Kinds 1 and 2 both reach the PDF save handler.
     */
    public void accept(Object arg1) {
        switch (kind) {
            case 0: WebViewActivity.onPermissionResult((WebViewActivity) activity, (Boolean) arg1); break;
            default: WebViewActivity.onPdfSaveResult((WebViewActivity) activity, (Uri) arg1); break;
        }
    }
    /**
     * invoke singles out only kind 2. Every other kind treats activity as a ConsentManager and the
     * argument as a String.
     */
    public Object invoke(Object arg1) {
        switch (kind) {
            case 2: return WebViewActivity.configureActivityResult((WebViewActivity) activity, (f0_2) arg1);
            default: return ConsentManager.showPrivacyOptionsResult((ConsentManager) activity, (String) arg1);
        }
    }
}
